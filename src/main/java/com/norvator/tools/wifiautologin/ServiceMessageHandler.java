/*
 * Handles replies from the auto-login service for an AutoLoginServiceClient, updating the client's
 * static busy and attempts state while holding the lock of the client's static handler. Message 11
 * is a challenge reply: if it matches the current nonce and expected token within two seconds, the
 * client marks a request pending and sends message 3; if it arrives too late, a fresh nonce is
 * sent with message 4. Message 10 ends the exchange: its outcome sets busy and attempts, and the
 * client unbinds.
 */
package com.norvator.tools.wifiautologin;

import android.os.Handler;
import android.os.Message;

class ServiceMessageHandler extends Handler {
    final AutoLoginServiceClient owner;

    ServiceMessageHandler(AutoLoginServiceClient serviceClient) {
        owner = serviceClient;
    }

    @Override
    public void handleMessage(Message msg) {
        synchronized (AutoLoginServiceClient.handler) {
            switch (msg.what) {
            case 10:
                // Without a pending request each such message counts retryLimit down, and only
                // once it drops below zero are busy set and attempts reset; e.g. 1 becomes 0 and
                // changes nothing, the next message makes it -1.
                if (!owner.pending) {
                    onquitpending: {
                        AutoLoginServiceClient.retryLimit--;
                        if (AutoLoginServiceClient.retryLimit >= 0) {
                            break onquitpending;
                        }
                        AutoLoginServiceClient.busy = true;
                        AutoLoginServiceClient.attempts = 0;
                    }
                } else {
                    // With a pending request, arg1 0 or 1 sets busy and is stored as attempts,
                    // with 1 also touching the custom configurations; any other arg1 clears busy.
                    if (msg.arg1 == 0 || msg.arg1 == 1) {
                        AutoLoginServiceClient.busy = true;
                        AutoLoginServiceClient.attempts = msg.arg1;
                        if (AutoLoginServiceClient.attempts == 1) {
                            AutoLoginHelper.touchCustomConfigs(owner.context);
                        }
                    } else {
                        AutoLoginServiceClient.busy = false;
                        AutoLoginServiceClient.attempts = 0;
                    }
                }
                // Every type 10 message unbinds the client, whichever branch ran.
                owner.unbind();
                break;
            case 11:
                onchallengeresponse: {
                    // A reply whose arg1 is not the current nonce is ignored, so replies to an
                    // older nonce have no effect.
                    if (msg.arg1 != owner.nonce) {
                        break onchallengeresponse;
                    }
                    // A matching nonce with the wrong token sets busy, resets attempts and
                    // unbinds.
                    if (msg.arg2 != owner.token) {
                        AutoLoginServiceClient.busy = true;
                        AutoLoginServiceClient.attempts = 0;
                        owner.unbind();
                        break onchallengeresponse;
                    }
                    // connectTime is set whenever a nonce is issued, so a reply up to 2000 ms
                    // after that is accepted.
                    long elapsed = System.currentTimeMillis() - owner.connectTime;
                    if (elapsed <= 2000L) {
                        Message start = Message.obtain(null, 3);
                        try {
                            // pending is set before sending and cleared if sending throws, so a
                            // later type 10 message is treated as a result only after message 3
                            // went out.
                            owner.pending = true;
                            owner.serviceMessenger.send(start);
                        } catch (Exception e) {
                            owner.pending = false;
                            owner.unbind();
                        }
                        break onchallengeresponse;
                    }
                    // Elapsed time between this and previous challenge is
                    // too long, so we must try again.
                    owner.pending = false;
                    // A fresh nonce, timestamp and token replace the old ones before message 4 is
                    // sent, so further replies for the old nonce fail the nonce check.
                    owner.nonce = AutoLoginServiceClient.random.nextInt();
                    owner.connectTime = System.currentTimeMillis();
                    owner.token = owner.computeToken(owner.nonce);
                    Message getchallengeresponse = Message.obtain(null,
                                                                  4, owner.nonce, 0);
                    // replyTo routes the service's answer back to this client's reply messenger.
                    getchallengeresponse.replyTo = owner.replyMessenger;
                    try {
                        owner.serviceMessenger.send(getchallengeresponse);
                    } catch (Exception e) {
                        owner.unbind();
                    }
                }
                break;
            default:
                // Other message types go to the default Handler behaviour.
                super.handleMessage(msg);
            }
        }
    }

}
