/*
 * Keeps listeners in insertion order; forEach walks a copy, so a callback that adds a listener
 * does not change the current pass.
 */
package wali.picsimulator;

import java.util.ArrayList;
import java.util.List;

class ListenerList<L> {
	private List<L> items = new ArrayList<L>();
	
	public void add(L item) {
		items.add(item);
	}
	
	public void forEach(Callback<L> callback) {
		for(L item : new ArrayList<L>(items)) {
			callback.accept(item);
		}
	}
	
	public static interface Callback<L> {
		void accept(L item);
	}

}
