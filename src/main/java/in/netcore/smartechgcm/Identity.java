/*
 * Keeps the signed-in identity in memory and keeps a push id backed by the private
 * SharedPreferences file NetcorePrefsFile under pushId, all in one shared instance. getPushId
 * loads the stored id, or generates and saves a random UUID once, and then serves it from memory;
 * getNewPushId always replaces it.
 */
package in.netcore.smartechgcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class Identity {

    // Singleton pattern
    private final static Identity INSTANCE = new Identity();
    private Identity(){}
    public static Identity getInstance(){
        return INSTANCE;
    }

    private static final String ANONYMOUS="";

    /**
     * Starts as ANONYMOUS until login replaces it, and is never persisted.
     */
    private String mIdentity = ANONYMOUS;
    private String mPushId = null;

    public void login(Context context, String identity){
         this.mIdentity = identity;
    }

    public void logout(Context context){
    }

    public String getPushId(Context context){
        return createPushId(context);
    }

    public String getNewPushId(Context context){
        return createNewPushId(context);
    }

    public String getIdentity(){
        return this.mIdentity;
    }

    /**
     * True only for a string equal to ANONYMOUS, the value mIdentity starts with.
     */
    public static Boolean isAnonymous(String identity){
        return identity.equals(ANONYMOUS);
    }

    private String createPushId(Context context){
        if(mPushId==null){
            SharedPreferences mPreferences = context.getSharedPreferences("NetcorePrefsFile", Context.MODE_PRIVATE);
            mPushId = mPreferences.getString("pushId",null);
            if(mPushId==null){
                mPushId = generatePushId();
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putString("pushId", mPushId);
                // commit writes synchronously, so the id is on disk before it is returned.
                editor.commit();
            }
        }
        return mPushId;
    }

    private String createNewPushId(Context context){
        SharedPreferences mPreferences = context.getSharedPreferences("NetcorePrefsFile", Context.MODE_PRIVATE);
        mPushId = generatePushId();
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("pushId", mPushId);
        editor.commit();
        return mPushId;
    }

    private String generatePushId(){
       return UUID.randomUUID().toString();
    }
}
