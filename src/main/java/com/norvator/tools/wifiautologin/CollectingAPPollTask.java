package com.norvator.tools.wifiautologin;

class CollectingAPPollTask implements Runnable {
	
	final CollectingAPData owner;

	CollectingAPPollTask(CollectingAPData data) {
		this.owner = data;
	}

	@Override
	public void run() {
		// Re-check every second while the collector is running
		if (owner.running) {
			owner.checkLoginState();
			owner.handler.postDelayed(this, 1000);
		}
	}
}
