// Stand-in for the phone's OAID service, a device service that no registry serves: it hands out
// one random id for this device, made once per process.
package com.phone.oaid;

import android.content.Context;

import java.util.UUID;

public class OaidService {
    private static final String OAID = UUID.randomUUID().toString();

    public static String getOaid(Context context) {
        return OAID;
    }
}
