/*
 * Holds one layout's identifying fields and its zones as a Serializable object. The zone list is
 * created once, and getZones returns that same list, so callers fill the layout by adding to it
 * directly.
 */
package uk.co.oblero.onelan.player.layout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Layout implements Serializable
{
	private int id;
	private String name;
	private String title;
	private String description;
	private int version;
	private int revision;
	
	/**
	 * Final and never replaced, so every getZones caller shares this one list.
	 */
	private final List<Zone> zones;
	
	
	
	//CONSTRUCTOR.
	public Layout()
	{
		this.zones = new ArrayList<Zone>();
	}
	
	
	
	//GETTERS & SETTERS.
	public void setId(int id)
	{
		this.id = id;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}

	public void setRevision(int revision)
	{
		this.revision = revision;
	}
	
	public List<Zone> getZones()
	{
		return zones;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
}
