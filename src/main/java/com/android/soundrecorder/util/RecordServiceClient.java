/*
 * Static client for a background recording service. bindRecordService starts and binds the
 * service, and ServiceConnectionProxy stores the service interface in a shared static field once
 * the connection arrives. The remaining static methods each forward one call to that interface.
 * While the interface is null they do nothing and return a default (0, 0L, null or an empty
 * string), and they print a caught RemoteException (and, in two methods, IllegalStateException)
 * instead of throwing. Callers therefore have to wait for their own onServiceConnected before
 * calls take effect. unbindRecordService removes a binding and, once the last binding is gone,
 * stops the service and clears the shared interface.
 */
package com.android.soundrecorder.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.soundrecorder.service.BackRecordService;
import com.android.soundrecorder.service.IBackRecordService;

import java.util.HashMap;

public class RecordServiceClient {

    /**
     * Live bindings, keyed by the wrapper created for each bind; when this map becomes empty,
     * unbinding also stops the service.
     */
    private static HashMap<Context, ServiceConnectionProxy> bindings = new HashMap();
    /**
     * Set only by ServiceConnectionProxy on connect, and cleared on disconnect or when the last
     * binding is removed; every caller shares it.
     */
    private static IBackRecordService service = null;

    public RecordServiceClient() {
    }

    // Returns the service's recording state if it records for the given owner id, otherwise 0.
    public static int getStatusFor(int ownerId) {
        int state = 0;

        try {
            // A service recording for a different owner reports 0, not its real state.
            if(service != null && service.getOwnerId() == ownerId) {
                state = service.getRecordingState();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return state;
    }

    /**
     * Starts the service before binding so it runs as a started service and does not live only as
     * long as a binding. Each call wraps the activity in a new ContextWrapper, which becomes both
     * the map key and the returned token. Returns null and records nothing when bindService fails.
     */
    public static ServiceBinding bindRecordService(Activity activity, ServiceConnection connection) {
        ContextWrapper wrapper = new ContextWrapper(activity);
        wrapper.startService(new Intent(wrapper, BackRecordService.class));
        ServiceConnectionProxy proxy = new ServiceConnectionProxy(connection);
        if(wrapper.bindService((new Intent()).setClass(wrapper, BackRecordService.class), proxy, Context.BIND_AUTO_CREATE)) {
            bindings.put(wrapper, proxy);
            return new RecordServiceClient.ServiceBinding(wrapper);
        }
        return null;
    }

    public static void cancelNotification() {
        try {
            if(service != null) {
                service.cancelNotification();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * A null token, or a token that was already removed, is ignored, so unbinding the same binding
     * twice does nothing the second time. The service is stopped and the shared interface cleared
     * only once no binding remains; after that the forwarding calls return their defaults.
     */
    public static void unbindRecordService(ServiceBinding binding) {
        if(binding != null) {
            ContextWrapper wrapper = binding.wrapper;
            ServiceConnectionProxy proxy = bindings.remove(wrapper);
            if(proxy != null) {
                wrapper.unbindService(proxy);
                if(bindings.isEmpty()) {
                    wrapper.stopService(new Intent(wrapper, BackRecordService.class));
                    service = null;
                }
            }

        }
    }

    public static void setRecordFolder(String folder) {
        try {
            if(service != null) {
                service.setRecordFolder(folder);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    public static void startRecording(boolean isAMR, int ownerId, int source) {
        try {
            if(service != null) {
                // A non-zero state means a recording is still active, so it is stopped before the
                // owner id changes; getStatusFor then reports the state to the new owner.
                if(service.getRecordingState() != 0) {
                    service.stopRecording();
                }

                service.setOwnerId(ownerId);
                service.startRecording(isAMR, source);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    public static void showNotification() {
        try {
            if(service != null) {
                service.showNotification();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    public static void setMaxDuration(int seconds) {
        try {
            if(service != null) {
                service.setMaxDuration(seconds);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    public static void setRecordName(String name) {
        try {
            if(service != null) {
                service.setRecordName(name);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    public static void removeNotification() {
        try {
            if(service != null) {
                service.removeNotification();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    public static void startForegroundNotification() {
        try {
            if(service != null) {
                service.startForegroundNotification();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    public static void resumeRecording() {
        try {
            if(service != null) {
                service.resumeRecording();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    public static void pauseRecording() {
        try {
            if(service != null) {
                service.pauseRecording();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the string the service reports on stop, or null when no service is connected or the
     * call fails.
     */
    public static String stopRecording() {
        try {
            if(service != null) {
                return service.stopRecording();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * IllegalStateException is caught as well, so a failing amplitude read yields 0, the same as a
     * missing service.
     */
    public static int getMaxAmplitude() {
        try {
            if(service != null) {
                return service.getMaxAmplitude();
            }
        } catch (RemoteException | IllegalStateException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static long getElapsedTime() {
        try {
            if(service != null) {
                return service.getElapsedTime();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return 0L;
    }

    public static void resetRecording() {
        try {
            if(service != null) {
                service.resetRecording();
            }
        } catch (RemoteException | IllegalStateException e) {
            e.printStackTrace();
        }

    }

    public static int getElapsedMillis() {
        try {
            if(service != null) {
                return service.getElapsedMillis();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Returns an empty string, not null, when disconnected; StorageSpaceMonitor builds a File from
     * this result.
     */
    public static String getRecordPath() {
        try {
            if(service != null) {
                return service.getRecordPath();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void initialize() {
        try {
            if(service != null) {
                service.initialize();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    public static void forgetRecording() {
        try {
            if(service != null) {
                service.forgetRecording();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    public static void deleteRecording() {
        try {
            if(service != null) {
                service.deleteRecording();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    public static long getRecordedLength() {
        try {
            if(service != null) {
                return service.getRecordedLength();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return 0L;
    }

    public static int getElapsedSeconds() {
        try {
            if(service != null) {
                return service.getElapsedSeconds();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Wraps the caller's ServiceConnection so the shared static interface stays in step with the
     * connection.
     */
    private static class ServiceConnectionProxy implements ServiceConnection {
        ServiceConnection callback = null;

        ServiceConnectionProxy(ServiceConnection callback) {
            this.callback = callback;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Stored before the caller's callback runs, so the callback can already use the static
            // forwarding methods.
            RecordServiceClient.service = IBackRecordService.Stub.asInterface(binder);
            if(this.callback != null) {
                this.callback.onServiceConnected(name, binder);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if(this.callback != null) {
                this.callback.onServiceDisconnected(name);
            }

            // Cleared only after the callback, so the callback still sees the old interface during
            // its own call.
            RecordServiceClient.service = null;
        }
    }

    /**
     * Opaque token returned by bindRecordService; its wrapper is the key that unbindRecordService
     * removes.
     */
    public static class ServiceBinding {
        ContextWrapper wrapper;

        ServiceBinding(ContextWrapper wrapper) {
            this.wrapper = wrapper;
        }
    }
}
