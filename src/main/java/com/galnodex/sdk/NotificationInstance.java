/*
 * Runs a process-wide notification queue. BaseView observers subscribe to integer IDs, and
 * SendNotification appends items from any thread. A worker thread started by the first GetInstance
 * call hands each queued item to the UI thread of ViewInstance's main activity, where every
 * observer of that ID receives OnNotification with the data. Delivery is asynchronous and first-in
 * first-out, and the observer map and the queue each have their own lock.
 */
package com.galnodex.sdk;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class NotificationInstance {

	public class NotificationItem {
		int iNotificationID;
		String strNotificationData;
	}

	private static NotificationInstance mNotificationInstance = null;
	/**
	 * Observers per ID; an entry exists only while its list is non-empty, and a view appears at
	 * most once in it.
	 */
	private Map<Integer, List<BaseView>> mNotificationMap = new HashMap<Integer, List<BaseView>>();
	private List<NotificationItem> mNotificationList = new LinkedList<NotificationItem>();

	public static NotificationInstance GetInstance() {
		if (mNotificationInstance == null) {
			mNotificationInstance = new NotificationInstance();
			mNotificationInstance.CreateProc();
		}
		return mNotificationInstance;
	}

	/**
	 * Adding the same view twice for one ID has no effect; contains compares with equals.
	 */
	public synchronized void AddObserver(BaseView baseView, int iNotificationID) {
		synchronized (mNotificationInstance.mNotificationMap) {
			List<BaseView> list = mNotificationMap.get(iNotificationID);
			if (list == null) {
				list = new LinkedList<BaseView>();
				list.add(baseView);
				mNotificationMap.put(iNotificationID, list);
			} else {
				if (!list.contains(baseView)) {
					list.add(baseView);
				}
			}
		}
	}

	public synchronized void RemoveObserver(BaseView baseView,
			int iNotificationID) {
		synchronized (mNotificationInstance.mNotificationMap) {
			List<BaseView> list = mNotificationMap.get(iNotificationID);
			if (list != null) {
				if (list.contains(baseView)) {
					list.remove(baseView);
					if (list.size() == 0) {
						mNotificationMap.remove(iNotificationID);
					}
				}
			}
		}
	}

	/**
	 * Only queues the item; observers are called later on the UI thread.
	 */
	public synchronized void SendNotification(int iNotificationID,
			String strNotificationData) {
		synchronized (mNotificationInstance.mNotificationList) {
			NotificationItem item = new NotificationItem();
			item.iNotificationID = iNotificationID;
			item.strNotificationData = strNotificationData;
			mNotificationList.add(item);
		}
	}

	void CreateProc() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// idle delay grows by 5ms per step and restarts after 19 steps
					int iSleepLenTemp = 1;
					// The step is kept when items arrive, so after 19 idle steps the next item can
					// wait up to 95 ms (19 × 5) before it is seen.
					for (;;) {
						if (mNotificationList.size() == 0) {
							Thread.sleep(iSleepLenTemp * 5);
							if (iSleepLenTemp < 19) {
								iSleepLenTemp++;
							} else {
								iSleepLenTemp = 1;
							}
						} else {
							// While the queue stays non-empty the loop posts without sleeping, so
							// several runnables can be posted for one item; each one rechecks the
							// queue and removes at most one item under the lock.
							ViewInstance.GetInstance().GetMainActivity()
									.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											final NotificationItem item;
											synchronized (mNotificationInstance.mNotificationList) {
												if (mNotificationList.size() == 0) {
													return;
												}
												item = mNotificationList.get(0);
												mNotificationList.remove(0);
											}
											// The map lock is held while observers run, so
											// AddObserver and RemoveObserver calls from other
											// threads wait until dispatch finishes.
											synchronized (mNotificationInstance.mNotificationMap) {
												List<BaseView> list = mNotificationMap
														.get(item.iNotificationID);
												if (list != null) {
													for (int iCounter = 0; iCounter < list
															.size(); iCounter++) {
														list.get(iCounter)
																.OnNotification(
																		item.iNotificationID,
																		item.strNotificationData);
													}
												}
											}
										}
									});
						}
					}
				} catch (Exception e) {
					// An exception that escapes the loop ends the worker thread, and queued items
					// are no longer delivered after that.
					e.printStackTrace();
				}
			}
		}).start();
	}
}
