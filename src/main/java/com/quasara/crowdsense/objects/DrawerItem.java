/*
 * Holds an icon resource id and a label for one side-menu row, as DrawerListAdapter receives them.
 */
package com.quasara.crowdsense.objects;

/**
 * One row of the side menu: an icon resource id and the name shown beside it.
 */
public class DrawerItem {

	private int iconId;
	private String name;

	public DrawerItem(int iconId, String name) {
		this.iconId = iconId;
		this.name = name;
	}

	public int getIconId() {
		return iconId;
	}

	public String getName() {
		return name;
	}
}
