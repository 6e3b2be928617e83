/*
 * Describes one region of a layout: its name, position, size, option strings and playlists, with
 * the lists returned directly for callers to fill. Position and size keep the raw strings that
 * were set, either whole numbers or percentages, and each get call parses them into ints. validate
 * checks that the required fields are present, and validateAgainstDisplay builds on it to require
 * a full-screen zone at the origin.
 */
package uk.co.oblero.onelan.player.layout;

import android.content.Context;
import android.graphics.Rect;
import android.view.WindowManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import uk.co.oblero.onelan.player.model.playlist.Playlist;
import uk.co.oblero.onelan.player.model.Result;
import uk.co.oblero.onelan.playercommons.common.DeviceInfo;

public class Zone implements Serializable
{
	private String name;
	/**
	 * Kept as strings so a trailing percent sign survives; validateAgainstDisplay tests it with
	 * endsWith to choose a percentage or a pixel comparison.
	 */
	private String x, y;
	private String width, height;
	private int order;

	private final List<String> options;
	private final List<Playlist> elements;

	
	public Zone()
	{
		this.options = new ArrayList<String>();
		this.elements = new ArrayList<Playlist>();
	}
	
	
	//GETTERS & SETTERS.
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	// Parses a size given either as a plain number or as a percentage ("50%").
	private int parseSize(String size)
	{
		// Both forms give a bare int, so "50%" and "50" both return 50, and the caller must test
		// the string itself to tell them apart. A string such as "50px" throws
		// NumberFormatException, and a null one throws NullPointerException.
		int value;

		if (size.endsWith("%"))
		{
			// lastIndexOf finds the final sign, so "50%" becomes substring(0, 2), which is "50".
			value = Integer.parseInt(size.substring(0, size.lastIndexOf("%")));
		}
		else
		{
			value = Integer.parseInt(size);

		}

		return value;
	}

	public int getX()
	{
		return parseSize(x);
	}

	public void setX(String x)
	{
		this.x = x;
	}

	public int getY()
	{
		return parseSize(y);
	}

	public void setY(String y)
	{
		this.y = y;
	}

	public int getWidth()
	{
		return parseSize(width);
	}

	public void setWidth(String width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return parseSize(height);
	}

	public void setHeight(String height)
	{
		this.height = height;
	}

	public void setOrder(int order)
	{
		this.order = order;
	}

	public List<String> getOptions()
	{
		return options;
	}

	public List<Playlist> getElements()
	{
		return elements;
	}

	/**
	 * Returns the failure for the first missing field in a fixed order. Only the name is checked
	 * for emptiness, so an empty x, y, width or height passes here and fails later when parsed.
	 */
	public Result validate(Layout layout)
	{
		if (name == null || name.isEmpty())
		{
			return Result.failure("Expecting ZoneName to be specified in Layout '" + layout.getTitle() + "'");
		}
		else if (x == null)
		{
			return Result.failure("Expecting Zone x position to be specified in Zone '" + name + "' of Layout '" + layout.getTitle() + "'");
		}
		else if(y == null)
		{
			return Result.failure("Expecting Zone y position to be specified in Zone '" + name + "' of Layout '" + layout.getTitle() + "'");
		}
		else if(width == null)
		{
			return Result.failure("Expecting Zone width to be specified in Zone '" + name + "' of Layout '" + layout.getTitle() + "'");
		}
		else if(height == null)
		{
			return Result.failure("Expecting Zone height to be specified in Zone '" + name + "' of Layout '" + layout.getTitle() + "'");
		}

		return Result.emptySuccess();
	}
	
	
	public Result validateAgainstDisplay(Layout layout, Context context)
	{
		// Runs validate first so the getters below are reached only once all four size strings are
		// non-null.
		Result result = this.validate(layout);
		
		if(result.isSuccess())
		{
			if(this.getX() != 0)
			{
				result = Result.failure("Expecting x position to be 0 in Zone '" + name + "' of Layout '" + layout.getTitle() + "', but found '" + x + "'");
			}
			else if(this.getY() != 0)
			{
				result = Result.failure("Expecting y position to be 0 in Zone '" + name + "' of Layout '" + layout.getTitle() + "', but found '" + y + "'");
			}
			else
			{
				WindowManager wm = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
				Rect rect = DeviceInfo.getScreenRect(wm);
				
				//check width.
				if(width.endsWith("%"))
				{
					if(this.getWidth() != 100)
					{
						return Result.failure("Expecting Zone width to be 100%, but found " + width);
					}
				}
				else
				{
					// Either screen dimension is accepted so the zone can match the screen in
					// either orientation. On a 1920 by 1080 screen a pixel width of 1920 or 1080
					// passes, while a percentage width must be exactly 100.
					if((this.getWidth() != rect.width()) &&
					   (this.getWidth() != rect.height()))
					{
						return Result.failure("Expecting Zone width to be " + rect.width() + "px or " + rect.height() + "px, but found " + width + "px");
					}
				}
				
				//check height.
				if(height.endsWith("%"))
				{
					if(this.getHeight() != 100)
					{
						return Result.failure("Expecting Zone height to be 100%, but found " + height);
					}
				}
				else
				{
					if((this.getHeight() != rect.height()) &&
					   (this.getHeight() != rect.width()))
					{
						return Result.failure("Expecting Zone height to be " + rect.width() + "px or " + rect.height() + "px, but found " + height + "px");
					}
				}
				
				//check width & height.
				if(!width.endsWith("%") && !height.endsWith("%") && this.getHeight() == this.getWidth())
				{
					if(rect.height() != rect.width())
					{
						result = Result.failure("Expecting Zone width and height to be " + rect.width() + "px or " + rect.height() + "px, but found width and height to be " + height + "px");
					}
					else
					{
						result = Result.emptySuccess();
					}
				}
				else
				{
					result = Result.emptySuccess();
				}
			}
		}
		
		return result;
	}
}
