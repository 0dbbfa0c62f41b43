/*
 * Describes a counter with labels, a color and an item list; getCounters returns the stored
 * counters from selectAll(1).
 */
package com.belmetor.carteradigital.libs.dataDB.conf;

import com.belmetor.carteradigital.libs.DB;

import java.util.List;

public class Counter extends DB.HP {
	public int idCounter = -1;

	public String label;
	public String labelPopup;
	public String color;
	public List<CounterData> data;

	public List<Counter> getCounters() {
		return selectAll(1);
	}
}
