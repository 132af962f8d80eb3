/*
 * Orders TopUpItem objects by name with String.compareTo, which is case-sensitive, so uppercase
 * names sort first.
 */
package com.elvalio.itelmobiledialer.topup;

import java.util.Comparator;

final class ItemNameComparator implements Comparator
{
	public int compare(Object o, Object o1) 
	{
		TopUpItem item1 = (TopUpItem)o;
		TopUpItem item2 = (TopUpItem)o1;
		
		return item1.getName().compareTo(item2.getName());
	}	
}
