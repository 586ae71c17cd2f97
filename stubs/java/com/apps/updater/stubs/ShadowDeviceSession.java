package com.apps.updater.stubs;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The box's installer, for Robolectric: keeps the apk written into a session and, on commit, leaves
 * the session for the device's part to install or refuse (Device.finishInstalls) instead of
 * reporting success at once.
 */
@Implements(PackageInstaller.Session.class)
public class ShadowDeviceSession extends ShadowPackageInstaller.ShadowSession {
    /** Committed sessions not yet reported: session id to the apk written into it. */
    static final Map<Integer, byte[]> committed = new ConcurrentHashMap<>();

    private final ByteArrayOutputStream apk = new ByteArrayOutputStream();

    @Implementation
    @Override
    protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws java.io.IOException {
        OutputStream shadowStream = super.openWrite(name, offsetBytes, lengthBytes);
        return new OutputStream() {
            @Override
            public void write(int b) {
                apk.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                apk.write(b, off, len);
            }

            @Override
            public void close() throws java.io.IOException {
                shadowStream.close();
            }
        };
    }

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        // Unlike Android, which installs the package and then reports to statusReceiver, this
        // commit only records the written apk and reports nothing.
        ReflectionHelpers.setField(this, "statusReceiver", statusReceiver);
        int sessionId = ReflectionHelpers.getField(this, "sessionId");
        committed.put(sessionId, apk.toByteArray());
    }
}
