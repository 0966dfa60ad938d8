/*
 * Runs a background thread that binds a local server socket under a fixed name, accepts one client
 * and reads zero-terminated text messages from it. Each message is routed by its first character.
 * 'r' requests a render directly on this thread, while the others become ListenerTask objects
 * posted to the activity's UI thread. When the stream ends or fails, the sockets are closed and,
 * if a session is still active, an ExitCallbackTask closes it. stopListener can be called from
 * another thread to close the sockets and interrupt this one.
 */
package com.ralrerio.gcclient;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Listens for client commands on a fixed local socket.
 *
 *  The protocol is <param-not-zero><zero between each param>
 */
class LocalSocketListener extends Thread {
    private LocalSocket clientSocket = null;
    private LocalServerSocket serverSocket = null;
    private String socketName;
    GCClientActivity activity;
    
    public LocalSocketListener(GCClientActivity activity) {
        this.activity = activity;
        // LocalServerSocket binds this name in the Linux abstract namespace, so the client must
        // connect to exactly the same string.
        socketName = "com.ralrerio.gcclient.communicate";
    }

    /**
     * Nulls each field after closing it, so repeated calls do nothing more. A failed close is only
     * logged.
     */
    private void closeSockets(){
        if (clientSocket != null) {
            try {
                clientSocket.close();
            } catch (IOException e) {
                Log.w("gcclient", "LocalSocketListener didn't clean correctly mReceiver");
            }
            clientSocket = null;
        }
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                Log.w("gcclient", "LocalSocketListener didn't clean correctly mServer");
            }
            serverSocket = null;
        }
    }

    /**
     * Returns false for an empty message or an unknown first character, and true otherwise. True
     * is returned even when the task is dropped because the activity is finishing. The 'a' and 's'
     * handlers receive the whole message, leading letter included. 'b' shows a hint toast, 'c'
     * starts a session and 'd' reports a lost connection.
     */
    private boolean dispatchCommand(String msg) {
    	ListenerTask callback = null;
        
    	if (msg.length() == 0)
    		return false;

    	switch(msg.charAt(0)) {
    		case 'r':
    			GCClientActivity.requestRender();
    			break;
    		case 'c':
    			callback = new CommandCTask(this);
    			break;
    		case 'a':
    			callback = new CommandATask(this, msg);
    			break;
    		case 's':
    			callback = new CommandSTask(this, msg);
    			break;
    		case 'b':
    			callback = new CommandBTask(this);
    			break;
    		case 'd':
    			callback = new CommandDTask(this);
    			break;
    		default:
    			return false;
    	}
    	if (callback != null)
    		if (!activity.isDestroyed() && !activity.isFinishing())
    			activity.runOnUiThread(callback);
        return true;
    }
    
    public void stopListener() {
    	closeSockets();
    	this.interrupt();
    }

    public void run() {
        try {
            Log.w("gcclient", "Local socket listener started");
            
            closeSockets();

            serverSocket = new LocalServerSocket(this.socketName);
            // Only one client is accepted. When it disconnects, the loop ends and the thread exits
            // instead of accepting again.
            clientSocket = serverSocket.accept();

            if (clientSocket != null) {
            	String msg;
                int readBytes = 0;
                int lastStart = 0;
                final int bufferSize = 8192;
                final byte[] buffer = new byte[bufferSize];

                InputStream input = clientSocket.getInputStream();

                while (true) {
                    // A message must fit in the 8192-byte buffer. Once the buffer fills, a partial
                    // message is moved to its start; one that fills it whole is discarded.
                    if (bufferSize == readBytes) {
                        // Example: with the buffer full and lastStart 8000, the 192 partial bytes
                        // move to the front and readBytes becomes 192. With lastStart 0 nothing is
                        // kept.
                        System.arraycopy(buffer, lastStart, buffer, 0, readBytes - lastStart);
                        readBytes = lastStart == 0 ? 0 : readBytes - lastStart;
                        lastStart = 0;
                        continue;
                    }

                    // Appends after the bytes already held. A result of -1 (end of stream) leaves
                    // the loop.
                    int r = input.read(buffer, readBytes, bufferSize - readBytes);
                    if (r ==  -1)
                        break;

                    readBytes += r;

                    for (int n = lastStart; n < readBytes; n++)
                        if (buffer[n] == 0) { // read one message
                            int stringLen = n - lastStart;

                            if (stringLen == 0)
                                continue;

                            // Decodes with the platform default charset.
                            msg = new String(buffer, lastStart, stringLen);
                            dispatchCommand(msg);

                            lastStart = n + 1;

                            // If the terminator is not the last byte read, lastStart marks the
                            // next partial message. The next read appends after it, and scanning
                            // resumes from lastStart.
                            if (n >= readBytes - 1) { // all read bytes consumed, start the buffer over
                                readBytes = 0;
                                lastStart = 0;
                            }
                        }
                }
            }

            closeSockets();

        } catch (java.io.IOException e) {
            Log.e("GCClient", "Socket error");
            closeSockets();
        }

        // Reached after a normal end or an IOException. The activity state is checked here and
        // again inside the task, because it can change before the UI thread runs it.
        ListenerTask exitTask = new ExitCallbackTask(this);
        if (activity.isSessionActive())
        	if (!activity.isDestroyed() && !activity.isFinishing())
        		activity.runOnUiThread(exitTask);

        Log.w("gcclient", "Local socket listener exiting");
    }

	/**
	 * Common base for every task this listener posts with runOnUiThread. Each subclass keeps its
	 * listener to reach the activity.
	 */
	abstract class ListenerTask implements Runnable {}
	
    class CommandBTask extends ListenerTask{
        final LocalSocketListener owner;
        CommandBTask(LocalSocketListener listener) {
            owner = listener;
        }
        
        @Override
        public void run() {
        	owner.activity.showHintToast();
        }
    }
    
    class CommandCTask extends ListenerTask {
        final LocalSocketListener owner;
        CommandCTask(LocalSocketListener listener) {
            owner = listener;
        }

    	@Override
        public void run() {
    		owner.activity.startSession();
    	}
    }
    
    class CommandATask extends ListenerTask {
        final LocalSocketListener owner;
        final String command;
    	CommandATask(LocalSocketListener listener, String msg) {
            owner = listener;
            command = msg;
    	}
    	
    	@Override
		public void run() {
    		owner.activity.handleAppMessage(command);
		}
    }
    
    class CommandDTask extends ListenerTask {
        final LocalSocketListener owner;
        CommandDTask(LocalSocketListener listener) {
            owner = listener;
        }
        
    	@Override
		public void run() {
    		owner.activity.handleConnectionLost();
		}
    }
    
    class CommandSTask extends ListenerTask {
        final LocalSocketListener owner;
        final String command;
        CommandSTask(LocalSocketListener listener, String msg) {
            owner = listener;
            command = msg;
        }
        
    	@Override
		public void run() {
    		owner.activity.handleStreamResolution(command);
		}
    }
    
    class ExitCallbackTask extends ListenerTask{
        final LocalSocketListener owner;
        ExitCallbackTask(LocalSocketListener listener) {
            owner = listener;
        }

		@Override
		public void run() {			
			// Skips the shutdown if the session already ended or the activity is going away
			// between posting and running.
			if (!owner.activity.isSessionActive() ||
					owner.activity.isDestroyed() || owner.activity.isFinishing()) {
				return;
			}
			
			Log.w("gcclient", "Local socket listener callback calling exitClient");
			owner.activity.closeSession(true);
		}
    }
}
