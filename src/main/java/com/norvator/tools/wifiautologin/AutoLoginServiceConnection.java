package com.norvator.tools.wifiautologin;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

class AutoLoginServiceConnection implements ServiceConnection {
	
	final AutoLoginServiceClient owner;
    
    AutoLoginServiceConnection(AutoLoginServiceClient client) {
    	this.owner = client;
    }
	
    /** {@inheritDoc}
     * Registers with the service and requests a token.
     */
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
		// This is called when the connection with the service has been
		// established. We are communicating with the
		// service using a Messenger, so here we get a client-side
		// representation of that from the raw IBinder object.
		synchronized (AutoLoginServiceClient.handler) {
			owner.serviceMessenger = new Messenger(service);
	        try {
	        	owner.pending = false;
	            // Register this client
	            Message msg = Message.obtain(null, 1);
				msg.replyTo = owner.replyMessenger;
	            owner.serviceMessenger.send(msg);
				/* Next send a request to initiate a token */
				owner.nonce = AutoLoginServiceClient.random.nextInt();
				owner.connectTime = System.currentTimeMillis(); 
				owner.token = owner.computeToken(owner.nonce);
				msg = Message.obtain(null, 4, owner.nonce, 0);
				msg.replyTo = owner.replyMessenger;
				owner.serviceMessenger.send(msg);
				AutoLoginServiceClient.connected = true;
	        } catch (RemoteException e) {
	            // In this case the service has crashed before we could even do anything with it
	        	AutoLoginServiceClient.connected = false;
	        }
		}
    }

    /** {@inheritDoc}
     * Clears the reference to the service.
     */
	@Override
	public void onServiceDisconnected(ComponentName className) {
        // This is called when the connection with the service has been
        // unexpectedly disconnected -- that is, its process crashed.
		synchronized (AutoLoginServiceClient.handler) {
			owner.serviceMessenger = null;
			AutoLoginServiceClient.connected = false;
		}
    }
}
