/*
 * Turns license text into an ordered list of Feature values by matching keywords against a fixed
 * table of FeatureDefinitions. parseFeatures first normalizes the text to upper-case words made
 * only of ASCII letters and digits, then reads those words as a queue. Each keyword, compared
 * without regard to case, takes the number of following words its definition gives and becomes one
 * Feature. An unknown keyword or too few value words throws SecurityException. Feature and
 * FeatureDefinition are inner classes, so creating one needs an enclosing LicenseParser instance.
 */
package uk.co.oblero.onelan.player.Service.licensing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

import uk.co.oblero.onelan.playercommons.common.LogCategories;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

public class LicenseParser
{
	private static final String TOKEN_EXPIRES = "Expires";

	private static final String TOKEN_DESCRIPTION = "Description";

	public static final String TOKEN_CHECKSUM = "Checksum";

	private static final String TOKEN_LAYOUTZONELIMIT = "LayoutZoneLimit";

	private static final String TOKEN_DIARYENTRYLIMIT = "DiaryEntryLimit";

	private static final String TOKEN_PLAYERHTMLLIMIT = "PlayerHTMLLimit";

	private static final String TOKEN_PLAYERMOVIELIMIT = "PlayerMovieLimit";

	private static final String TOKEN_LANGUAGEENGB = "LanguageENGB";

	private static final String TOKEN_APPMEDIA = "AppMedia";

	public static final String TOKEN_SERIALNUMBER = "SerialNumber";

	private static final String TOKEN_TOUCHFORWARDING = "TouchForwarding";

	private static final String TOKEN_TOUCH = "Touch";

	private static final String TOKEN_CHANNELSUBSCRIBER = "ChannelSubscriber";

	private static final String TOKEN_CHANNELSTANDALONE = "ChannelStandalone";

	public static final String TOKEN_ACTIVATIONCODE = "ActivationCode";

	private static final String TOKEN_CHANNELREALMANY = "ChannelRealmAny";

	/**
	 * Unset has no entry in the definition table, so parseFeatures never produces it.
	 */
	public enum FeatureToken
	{
		Unset, ActivationCode, Checksum, SerialNumber, ChannelStandalone, ChannelSubscriber, DiaryEntryLimit, LanguageENGB, LayoutZoneLimit, PlayerHTMLLimit, PlayerMovieLimit, Touch, TouchForwarding, AppMedia, ChannelRealmAny, Expiry, Description
	}

	/**
	 * Stored with each definition, but parseFeatures does not consult it; every value is kept as a
	 * string.
	 */
	public enum ValueType
	{
		UNSET, NUMBER, STRING, BOOLEAN, DATE
	}

	/**
	 * Normalization keeps only these characters: ASCII letters, digits and space. Punctuation and
	 * other symbols are dropped.
	 */
	private static final String LICENSE_ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ";

	private static final int UNLIMITED_COUNT = 9999999;

	private static final String TAG = LogCategories.LogCategory.LICENSING.toString ();

	/**
	 * The last argument is how many value words follow the keyword. It is 0 for flags, 1 for most
	 * values and 13 for Checksum. For Description it is -1, meaning every remaining word.
	 */
	private FeatureDefinition[] tokenDefinitions = { new FeatureDefinition (TOKEN_ACTIVATIONCODE, FeatureToken.ActivationCode, ValueType.STRING, 1), new FeatureDefinition (TOKEN_CHECKSUM, FeatureToken.Checksum, ValueType.STRING, 13), new FeatureDefinition (TOKEN_SERIALNUMBER, FeatureToken.SerialNumber, ValueType.STRING, 1), new FeatureDefinition (TOKEN_CHANNELSUBSCRIBER, FeatureToken.ChannelSubscriber, ValueType.BOOLEAN, 0), new FeatureDefinition (TOKEN_DIARYENTRYLIMIT, FeatureToken.DiaryEntryLimit, ValueType.NUMBER, 1), new FeatureDefinition (TOKEN_LANGUAGEENGB, FeatureToken.LanguageENGB, ValueType.BOOLEAN, 0), new FeatureDefinition (TOKEN_LAYOUTZONELIMIT, FeatureToken.LayoutZoneLimit, ValueType.NUMBER, 1), new FeatureDefinition (TOKEN_PLAYERHTMLLIMIT, FeatureToken.PlayerHTMLLimit, ValueType.NUMBER, 1), new FeatureDefinition (TOKEN_PLAYERMOVIELIMIT, FeatureToken.PlayerMovieLimit, ValueType.NUMBER, 1), new FeatureDefinition (TOKEN_TOUCH, FeatureToken.Touch, ValueType.BOOLEAN, 0), new FeatureDefinition (TOKEN_TOUCHFORWARDING, FeatureToken.TouchForwarding, ValueType.BOOLEAN, 0), new FeatureDefinition (TOKEN_APPMEDIA, FeatureToken.AppMedia, ValueType.STRING, 1), new FeatureDefinition (TOKEN_CHANNELSTANDALONE, FeatureToken.ChannelStandalone, ValueType.BOOLEAN, 0), new FeatureDefinition (TOKEN_EXPIRES, FeatureToken.Expiry, ValueType.DATE, 1), new FeatureDefinition (TOKEN_DESCRIPTION, FeatureToken.Description, ValueType.STRING, -1), new FeatureDefinition (TOKEN_CHANNELREALMANY, FeatureToken.ChannelRealmAny, ValueType.BOOLEAN, 0) };

	/**
	 * Example: "SerialNumber abc-1 Touch Description hello world" normalizes to "SERIALNUMBER ABC1
	 * TOUCH DESCRIPTION HELLO WORLD". It yields SerialNumber=ABC1, Touch with an empty value and
	 * Description=HELLO WORLD. Features keep the order of the text, and repeated keywords are all
	 * kept.
	 */
	public List<Feature> parseFeatures (String licenseText)
	{

		// The map is rebuilt on every call and keyed by lower-cased names, so keyword matching
		// ignores case.
		Map<String, FeatureDefinition> tokens = new HashMap<String, FeatureDefinition> ();
		for (FeatureDefinition token : tokenDefinitions)
		{
			tokens.put (token.getName ().toLowerCase (Locale.US), token);
		}

		licenseText = normalizeLicenseText (licenseText);

		// Convert the text to a queue of words
		Queue<String> queue = new LinkedList<String> ();

		// Normalization joins groups with single spaces, so each group becomes one word. Empty
		// text gives a single empty word, which fails the keyword lookup below.
		String[] words = licenseText.split (" ");
		for (String word : words)
		{
			queue.add (word);
		}

		if (queue.isEmpty ())
		{
			String errorMsg = "Expecting license tokens to be defined";
			PlayerLogger.getInstance ().logError (TAG, errorMsg);
			throw new java.lang.SecurityException (errorMsg);
		}

		List<Feature> features = new ArrayList<Feature> ();

		// Parse the value words into a collection of feature Objects to return
		while (queue.size () > 0)
		{
			String ft = queue.remove ();
			String featureToken = ft.toLowerCase (Locale.US);
			if (!tokens.containsKey (featureToken))
			{
				String errorMsg = String.format ("The keyword '%s' is invalid.  Please apply this license to the correct product version", ft);
				PlayerLogger.getInstance ().logError (TAG, errorMsg);
				throw new java.lang.SecurityException (errorMsg);
			}
			FeatureDefinition fd = tokens.get (featureToken);
			int valueWordCount = fd.getCount ();
			// Count -1 takes every remaining word, joined by single spaces, so any keyword after
			// Description becomes part of its value.
			if (valueWordCount == -1)
			{
				String value = "";

				while (queue.size () > 0)
				{
					if (value.length () > 0)
						value += " ";
					value += queue.remove ();
				}

				features.add (new Feature (fd, value));
			}
			else
			{
				// A fixed count takes exactly that many words and joins them with no separator, so
				// a Checksum's 13 words become one string. Count 0 gives an empty value.
				if (valueWordCount <= queue.size ())
				{
					String value = "";
					for (int i = 0; i < valueWordCount; i++)
					{
						value += queue.remove ();
					}
					features.add (new Feature (fd, value));
				}
				else
				{
					// If fewer words remain than the count, the whole parse fails instead of
					// returning the features read so far.
					String errorMsg = String.format ("The keyword '%s' does not the correct number of values", ft);
					PlayerLogger.getInstance ().logError (TAG, errorMsg);
					throw new java.lang.SecurityException (errorMsg);
				}
			}
		}
		return features;
	}

	/**
	 * Normalizes a string.
	 * <p>
	 * The text is split on space, tab, line feed, carriage return and form
	 * feed. From each non-empty group only the characters of
	 * LICENSE_ALPHABET are kept, and the groups are joined by single spaces.
	 * The result is upper-cased.
	 * </p>
	 * 
	 * @param text
	 *            The string to normalize
	 * @return The normalized string;
	 */
	private static String normalizeLicenseText (String text)
	{

		String[] clumps = text.split ("[ \t\n\r\f]");
		String retval = "";
		for (String clump : clumps)
		{
			if (clump.length () > 0)
			{
				String val = "";
				for (char c : clump.toCharArray ())
				{
					if (LICENSE_ALPHABET.indexOf (c) != -1)
						val += c;
				}
				// The separator is added even when val is empty, so "a - b" becomes "A  B" with
				// two spaces, which parseFeatures then splits into an empty word.
				if (retval.length () > 0)
					retval += " ";
				retval += val;
			}
		}
		// Locale.US keeps the case mapping of ASCII letters the same whatever the device locale
		// is.
		return retval.toUpperCase (Locale.US);
	}

	/**
	 * Pairs a definition with the value string parseFeatures built for it; both fields are set
	 * only in the constructor.
	 */
	public class Feature
	{
		private FeatureDefinition definition;

		private String value;

		public Feature (FeatureDefinition definition, String value)
		{
			this.definition = definition;
			this.value = value;
		}

		public FeatureDefinition getDefinition ()
		{
			return definition;
		}

		public String getValue ()
		{
			return value;
		}

	}

	/**
	 * One row of the keyword table: the keyword, its enum token, the declared value type, and how
	 * many value words follow, where -1 means all remaining words.
	 */
	public class FeatureDefinition
	{
		private String name;
		private FeatureToken token;
		private ValueType valueType;
		private int count = 0;

		public FeatureDefinition (String name, FeatureToken token, ValueType valueType, int count)
		{
			this.name = name;
			this.token = token;
			this.valueType = valueType;
			this.count = count;
		}

		public String getName ()
		{
			return name;
		}

		public FeatureToken getToken ()
		{
			return token;
		}

		public ValueType getValueType ()
		{
			return valueType;
		}

		public int getCount ()
		{
			return count;
		}
	}
}
