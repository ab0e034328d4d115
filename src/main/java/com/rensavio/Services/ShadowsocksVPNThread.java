package com.rensavio.Services;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Serves the "protect_path" socket named in ProxyVPNService's DNS config. A daemon connects and
 * sends one byte carrying its outbound socket's descriptor; the socket is kept out of the tunnel
 * with VpnService.protect and the daemon gets one byte back, 0 on success and 1 on failure.
 */
public class ShadowsocksVPNThread extends Thread {

    private final String mTag = "ShadowsocksVPNThread";
    private final VpnService mService;
    private final String mProtectPath;
    private volatile boolean isRunning = true;
    private LocalSocket mLocalSocket;
    private LocalServerSocket mServerSocket;

    public ShadowsocksVPNThread(VpnService service) {
        super("ShadowsocksVPN Thread");
        mService = service;
        mProtectPath = service.getApplicationInfo().dataDir + "/protect_path";
    }

    @Override
    public void run() {
        try {
            // A socket file left by an earlier session (closing does not remove it) would make the
            // bind fail.
            new File(mProtectPath).delete();
            mLocalSocket = new LocalSocket();
            mLocalSocket.bind(new LocalSocketAddress(mProtectPath, LocalSocketAddress.Namespace.FILESYSTEM));
            mServerSocket = new LocalServerSocket(mLocalSocket.getFileDescriptor());
        } catch (Exception e) {
            Log.e(mTag, "Unable to bind " + mProtectPath, e);
            isRunning = false;
        }

        while (isRunning) {
            LocalSocket socket;
            try {
                socket = mServerSocket.accept();
            } catch (IOException e) {
                // stopThread closed the server socket, or it broke
                break;
            }
            protectSocket(socket);
        }
        closeSockets();
    }

    private void protectSocket(LocalSocket socket) {
        try {
            // The descriptors arrive as ancillary data with the byte read here.
            socket.getInputStream().read();
            FileDescriptor[] fds = socket.getAncillaryFileDescriptors();
            boolean isProtected = fds != null && fds.length > 0;
            if (fds != null) {
                for (FileDescriptor fd : fds) {
                    ParcelFileDescriptor pfd = ParcelFileDescriptor.dup(fd);
                    isProtected &= mService.protect(pfd.getFd());
                    pfd.close();
                    Os.close(fd);
                }
            }
            socket.getOutputStream().write(isProtected ? 0 : 1);
        } catch (Exception e) {
            Log.e(mTag, "Unable to protect socket", e);
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void closeSockets() {
        try {
            if (mServerSocket != null)
                mServerSocket.close();
        } catch (IOException ignored) {
        }
        try {
            if (mLocalSocket != null)
                mLocalSocket.close();
        } catch (IOException ignored) {
        }
    }

    public void stopThread() {
        isRunning = false;
        closeSockets();
    }
}
