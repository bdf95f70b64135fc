/*
 * Runs a background thread that keeps a TCP connection to port 3333 on the callback's address and
 * turns pushed command lines into integer codes for a CommandListener. Each loop pass connects,
 * reads lines until end of stream, an error or a stop, closes the stream, waits 2 s, and tries
 * again while running is true. A line equal to <Cmd>3020</Cmd> arms the reader, and the inner
 * value of the next line is parsed as an int and passed to onCommand. stopListening clears running
 * and shuts the socket to end a blocked read. startListening calls Thread.start, so each instance
 * can be started only once.
 */
package app.device.net;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;

import app.core.activity.DrHelper;

public class SocketListener extends Thread {

    /**
     * Written by the worker thread on each connect and cleared by stopListening from another
     * thread.
     */
    public Socket socket;
    public CommandListener listener;
    public volatile boolean running = true;

    public static interface CommandListener {
        void onCommand(int reason);
    }

    public SocketListener(CommandListener listener) {
        this.listener = listener;
    }

    public void startListening() {
        Log.d("SocketListener.java", "startListener...");
        running = true;
        start();
    }

    public void stopListening() {
        Log.d("SocketListener.java", "stopListener...");
        running = false;
        // Shutting the input makes a blocked readLine return null or throw, which ends
        // readCommands and lets the loop see running as false.
        if (socket != null) {
            try {
                socket.shutdownInput();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                socket.shutdownOutput();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            socket = null;
        }
    }

    @Override
    public void run() {
        while (running) {
            InputStream input = null;
            try {
                Log.d("SocketListener.java", "socket connecting...");
                // A local copy, as stopListening may clear the field at any moment.
                Socket socket = new Socket();
                this.socket = socket;

                // Connects to port 3333 of getAddress() with a 5 s timeout. No read timeout is
                // set, so reading blocks until data, end of stream or close.
                socket.connect(new InetSocketAddress(DrHelper.getCallback().getAddress(), 3333), 5000);
                Log.d("SocketListener.java", "socket connected...");
                input = socket.getInputStream();

                readCommands(input);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            try {
                // The same 2 s pause follows a normal end of stream, so a stopped listener can
                // take up to 2 s more to exit.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public final void readCommands(InputStream input) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        String line;
        boolean begin = false;
        // running is checked before every read, so a stop takes effect between lines even while
        // the connection stays open.
        while (running && (line = reader.readLine()) != null) {
            Log.d("SocketListener.java", "line:" + line);
            line = line.trim();
            if (line.equals("<Cmd>3020</Cmd>")) {
                begin = true;
                continue;
            }
            if (begin) {
                try {
                    // The value sits between an 8-char opening and a 9-char closing tag
                    line = line.substring(8, line.length() - 9);
                    Log.d("SocketListener.java", "Find CMD:" + line);
                    listener.onCommand(Integer.parseInt(line));
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("SocketListener.java", "onNotify error:" + e.getMessage());
                }
                // begin is reset whether or not parsing worked, so only the line right after the
                // marker is tried.
                begin = false;
            }
        }
    }
}
