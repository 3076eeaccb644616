/*
 * Delivers notifications, keyed by a type string, to registered observers held only through
 * WeakReference. postNotification looks up the type's list and hands each observer that is still
 * reachable to the main thread through the application, passing the type and arguments unchanged.
 * Entries whose referent is gone are skipped. Every change and lookup locks the same observersLock
 * string.
 */
package com.draletix;

import com.draletix.android.Application;
import com.draletix.util.AppLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class NotificationCenter {

	private static NotificationCenter instance;
	private final String observersLock="OBSERVERS_LOCK";
	private HashMap<String,ArrayList<WeakReference<NotificationObserver>>> observers;
	
	private NotificationCenter() {
		this.observers=new HashMap<String,ArrayList<WeakReference<NotificationObserver>>>();
	}
	
	public static NotificationCenter getInstance() {
		if(instance==null) {
			instance=new NotificationCenter();
		}
		return instance;
	}
	
	public void clearObservers() {
		synchronized(this.observersLock) {
			this.observers.clear();
		}
	}
	
	//removes the given observer of a type, or all observers of the type when observer is null
	public void removeObserver(String type, NotificationObserver o) {
		synchronized(this.observersLock) {
			try {
				if(type!=null) {
					ArrayList<WeakReference<NotificationObserver>> obs=this.observers.get(type);
					if(obs!=null) {
						if(o==null) {
							/* remove all observers for a type */
							this.observers.remove(type);
						}
						else {
							/* remove a specific observer */
							for(int i=0;i<obs.size();i++) {
								WeakReference<NotificationObserver> z=obs.get(i);
								// Cleared references are passed over; after a removal i steps back
								// so the element moved into slot i is checked too: in [a, o, b],
								// removing o at 1 makes the next check index 1, now b.
								if(z!=null && z.get()!=null) {
									if(z.get()==o) {
										obs.remove(i);
										i--;
									}
								}
							}
						}
					}
				}
			}
			catch(Exception ex) {
				AppLog.error(ex);
			}					
		}
	}
	
	
	public void addObserver(String type, NotificationObserver o) {
		synchronized(this.observersLock) {
			try {
				if(type!=null && o!=null) {
					ArrayList<WeakReference<NotificationObserver>> obs=this.observers.get(type);
					if(obs==null) {
						obs=new ArrayList<WeakReference<NotificationObserver>>();
						this.observers.put(type, obs);
					}
					// No duplicate check: adding the same observer twice for a type gives two
					// deliveries per post.
					obs.add(new WeakReference<NotificationObserver>(o));
				}
			}				
			catch(Exception ex) {
				AppLog.error(ex);
			}				
		}
	}
	
	public void postNotification(final String type, final Object... params) {
		synchronized(this.observersLock) {
			try {
				if(type!=null) {
					ArrayList<WeakReference<NotificationObserver>> obs=this.observers.get(type);
					if(obs!=null) {
						Iterator<WeakReference<NotificationObserver>> i=obs.iterator();
						while(i.hasNext()) {
							WeakReference<NotificationObserver> z=i.next();
							if(z!=null) {
								// This strong local keeps the observer reachable until its
								// runnable has run.
								final NotificationObserver observer = z.get();
								if(observer != null) {
									Application.getInstance().runOnMainThread(new Runnable() {

										@Override
										public void run() {
											observer.handleNotification(type, params);
										}
										
									});
								}
							}
						}
					}
				}
			}
			catch(Exception ex) {
				AppLog.error(ex);
			}				
		}			
	}

	public interface NotificationObserver {		
		public void handleNotification(String type, Object... params);
	}	
	
	
}
