package com.norvator.tools.wifiautologin;

import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Random;

/**
 * This class runs client side of the service.
 * It keeps the binding with the service.
 */
public class AutoLoginServiceClient {

    /** Flag indicating whether the client is bound to the service. */
    private boolean bound = false;

	/** Generator for random numbers to be used as a nonce */
	static Random random = new Random();

	/** Handler that also serves as the lock for this client and its connection */
	static Handler handler = new Handler();

	static int retryLimit = 5;
	
	/** Status of the connection to the back end service */
    static boolean connected = false;
    
	static boolean busy = false;
	
	static int attempts = 0;
	
	private static long lastTimestamp = 0;
	private static int counter = 0;
    
    /**
     * This method computes the token that belongs to a nonce.
     * 
     * @param nonce		random number
     * @return			verification token
     */
    final int computeToken(int nonce) {
    	return (2 * (nonce * nonce * nonce * nonce + 1159829326) / 3) + 1073741823;
    }
    
    /**
     * This is the constructor
     * 
     * @param context
     */
    public AutoLoginServiceClient(Context context) {
    	this.context = context;
    	verifySignature();
    }
    
    /**
     * context that created this client
     */
    Context context = null;
    
    boolean pending = false;

    /** Time at which the token request was sent */
    long connectTime = 0;

    /** Nonce sent to the service */
    int nonce = 0;

    /** Token expected for the nonce */
    int token = 0;
    
	/** This method disconnects from the service, if it was connected */
	final void unbind() {
		synchronized (handler) {
			if (this.bound) {
				if (this.serviceMessenger != null) {
					// Send a message to the service, that this client is now unbinding
					try {
						Message msg = Message.obtain(null, 2);
						msg.replyTo = this.replyMessenger;
						this.serviceMessenger.send(msg); 
					} catch (RemoteException e) {
						// There is nothing special we need to do if the service has crashed.
					}
				}
				// Detach our existing connection.
				this.context.unbindService(this.connection);
				this.bound = false;
				this.serviceMessenger = null;
			}
			AutoLoginServiceClient.connected = false;
		}
	}
	
	/**
	 * Disconnects from the service.
	 */
	protected void release() {
		unbind();
	}
	
	protected boolean verifySignature() {
		synchronized (handler) {
	        PackageManager pm = this.context.getPackageManager();
	        // Compare this application's signature with the premium key package
	        String defPackageName = "com.norvator.tools.wifiautologin";
	        String pkgPackageName = "com.norvator.tools.wifiautologinpremiumkey";
			// The outcome of the check is the result
			return pm.checkSignatures(defPackageName, pkgPackageName) == PackageManager.SIGNATURE_MATCH;
		}
	}

	/**
	 * Main interface to the service.
	 */
	Messenger serviceMessenger = null;
    
    final Messenger replyMessenger = new Messenger(new ServiceMessageHandler(this));
    
    /**
     * This is the connection to target back end service.
     */
    private ServiceConnection connection = new AutoLoginServiceConnection(this);
}
