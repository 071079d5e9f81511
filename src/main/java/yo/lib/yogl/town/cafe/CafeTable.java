/*
 * Groups the chairs of one table under its display name; both methods read each chair's man field,
 * so they see only men whose ManCafeScript has set it.
 */
package yo.lib.yogl.town.cafe;

import java.util.ArrayList;

import yo.lib.yogl.town.man.Man;

public class CafeTable {
	public String name;

	public ArrayList<CafeChairLocation> chairs = new ArrayList<CafeChairLocation>();
	
	public CafeTable(String name) {
		this.name = name;
	}
	
	public void requestToast(Man requester) {
		int n = chairs.size();
		for(int i = 0; i < n; i++) {
			CafeChairLocation chair = chairs.get(i);
			Man man = chair.man;
			// The man who started the toast is skipped, so only his tablemates are asked.
			if (man == null || man == requester) continue;
			man.requestToast();
		}
	}

	public int findMenCount() {
		int n = chairs.size();
		int c = 0;
		for(int i = 0; i < n; i++) {
			CafeChairLocation chair = chairs.get(i);
			if (chair.man != null) c++;
		}
		return c;
	}
	
}
