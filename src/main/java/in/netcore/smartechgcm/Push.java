/*
 * Declares one callback that receives data as a string.
 */
package in.netcore.smartechgcm;

public interface Push {
    void onDataReceived(String data);
}
