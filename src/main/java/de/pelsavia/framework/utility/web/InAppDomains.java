/*
 * Holds a list of host names and checks whether a host is in it by exact, case-sensitive match.
 */
package de.pelsavia.framework.utility.web;

import de.pelsavia.framework.utility.BasicClass;

import java.util.ArrayList;
import java.util.List;

public class InAppDomains extends BasicClass {

	private List<String> domains = new ArrayList<>();

	public void setDomains(List<String> domains) {
		// Null or empty lists are ignored and the previous list is kept.
		if(domains == null || domains.size() == 0) {
			return;
		}

		this.domains = domains;
	}

	public List<String> getDomains() {
		return domains;
	}

	/**
	 * Checks the passed instance's list, not this object's.
	 */
	public boolean isDomain(InAppDomains domains, String host) {
		if(domains == null || host == null) {
			return false;
		}

		return domains.getDomains().contains(host);
	}
}
