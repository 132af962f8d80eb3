/*
 * Immutable pairing of an integer id with a name; the no-argument constructor yields id 0 and an
 * empty name.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

final class NamedCode
{
	private int id = 0;
	private String name = "";
	
	public NamedCode()
	{
		
	}
	
	public NamedCode(int id, String name)
	{
		this.name = name;
		this.id = id;
	}
	
	public int getId()
	{
		return id;
	}
	
	public String getName()
	{
		return name;
	}

}
