// Stand-in for the OPPO (Heytap) push SDK's compatible message service, for older OPPO systems.
package com.heytap.msp.push.service;

public class CompatibleDataMessageCallbackService extends DataMessageCallbackService {
}
