// Stand-in for the OPPO (Heytap) push SDK's result callback: the methods this app implements.
package com.heytap.msp.push.callback;

public interface ICallBackResultService {
    void onRegister(int code, String registerId, String message, String data);

    void onUnRegister(int code, String message, String data);

    void onSetPushTime(int code, String message);

    void onGetPushStatus(int code, int status);

    void onGetNotificationStatus(int code, int status);

    void onError(int code, String message, String packageName, String data);
}
