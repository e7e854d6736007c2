/*
 * Forwards each instance ID token refresh to NetcoreSDK.refresh with this service.
 */
package in.netcore.smartechgcm;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GCMInstanceId  extends InstanceIDListenerService{

    public void onTokenRefresh(){
        NetcoreSDK.refresh(this);
    }
}
