/*
 * Maps workstation device kinds to display names and numeric ids.
 */
package com.evvirex.agentSimulator.simulator;

public enum WorkstationDeviceType
{	Desktop("Desktop",0)
	,Laptop("Laptop",1)
	,WindowsTablet("Windows Tablet",2)
	;
	
	private String name;
	
	private int id;
	
	WorkstationDeviceType(String value, int id)
	{
		this.name = value;
		this.id = id;
	}
	
	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}
	
	/**
	 * Exact, case-sensitive match: "Windows Tablet" gives 2, while "WindowsTablet" or null throws.
	 */
	public static int getWorkstationTypeByName(String name) {
		for (WorkstationDeviceType workstationDeviceType : WorkstationDeviceType.values()) 
		{
			if (workstationDeviceType.getName().equals(name))
				return workstationDeviceType.getId();
		}
		
		throw new RuntimeException("Can't determine device type by name=["+name+"]");
	}	
}
