/*
 * Runs the native VPN client as a child process on its own thread and reads its combined output
 * until it exits. An optional ProcessListener gets onStarted first. It then gets onError if the
 * client.conf in the cache dir is missing, or onStopped when the output ends or any Throwable is
 * caught. stopProcess, called from another thread, destroys the child, which ends the read loop.
 */
package co.mellevel.lib.openvpn;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

class OpenVpnProcess extends Thread {
    private Context context;
    private Process process;

    private ProcessListener listener;

    public OpenVpnProcess(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setListener(ProcessListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if(listener != null) {
            listener.onStarted();
        }
        // The config has to be written to the cache dir as client.conf before the thread starts,
        // or the run aborts at once.
        String confPath = context.getCacheDir().getAbsolutePath() + File.separator + "client.conf";
        File file = new File(confPath);
        if(!file.exists()) {
            if(listener != null) {
                listener.onError("Failed to open client config file, thread abort");
            }
            return;
        }
        try {
            // The native binaries sit in the lib folder beside the app's files dir, and
            // getBinaryName supplies the leading slash.
            String libraryPath = context.getFilesDir().getParentFile().getAbsolutePath() + "/lib";
            String cmd = libraryPath + getBinaryName();
            ProcessBuilder pb = new ProcessBuilder(cmd, confPath);
            if(OpenVpnService.isDebug()) {
                Log.v("openvpn", "cmd:" + cmd + " " + confPath + ", libs:" +libraryPath);
            }
            // Appends the lib folder to any inherited LD_LIBRARY_PATH so the binary can load
            // shared libraries shipped with the app.
            String ldLibraryPath = pb.environment().get("LD_LIBRARY_PATH");
            if (ldLibraryPath == null)
                ldLibraryPath = libraryPath;
            else
                ldLibraryPath += ":" + libraryPath;
            pb.environment().put("LD_LIBRARY_PATH", ldLibraryPath);
            // Merging stderr into stdout lets the single reader below drain both streams.
            pb.redirectErrorStream(true);
            process = pb.start();
            // Close the output, since we don't care...
            process.getOutputStream().close();
            // print the output from the command
            InputStream stdout = process.getInputStream();
            BufferedReader stdoutBuffer = new BufferedReader(new InputStreamReader(stdout));
            String output;
            // readLine returns null once the child's output closes, which is when it exits or is
            // destroyed.
            while ((output = stdoutBuffer.readLine()) != null) {
                if(OpenVpnService.isDebug()) {
                    Log.v("Console", output);
                }
            }
            if(listener != null) {
                listener.onStopped();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            if(listener != null) {
                listener.onStopped();
            }
        }
    }

    public void stopProcess() {
        try {
            if(process != null) {
                // Nulling the field makes a second call do nothing.
                process.destroy();
                process = null;
            }
        }catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private String getBinaryName() {
        // API 16 and later use the libvpn5 binary, and older releases use libvpn4.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return "/libvpn5.so";
        } else {
            return "/libvpn4.so";
        }
    }

    public interface ProcessListener {
        void onStarted ();
        void onError(String msg);
        void onStopped ();
    }
}
