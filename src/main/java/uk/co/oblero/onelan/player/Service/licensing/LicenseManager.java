/*
 * Loads, verifies and stores feature licenses for the player, and answers feature queries from the
 * resulting cache. One process-wide instance is created through init and fetched with getInstance.
 * loadDefaultLicenses reads every license file in the shared PlayerSettings folder, checks each
 * with ActivationVerifier, parses it with LicenseParser and passes the collected feature lists to
 * LicenseCache. The query methods all read LicenseCache and fall back to false, null or an empty
 * collection while no cache exists. saveLicenseText and isUniqueLicense support adding new license
 * text next to the files already installed.
 */
package uk.co.oblero.onelan.player.Service.licensing;

import android.content.Context;
import android.os.Environment;

import com.google.common.base.Strings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.PrintWriter;
import java.nio.charset.UnsupportedCharsetException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import uk.co.oblero.onelan.player.Service.licensing.LicenseParser.Feature;
import uk.co.oblero.onelan.player.Service.licensing.LicenseParser.FeatureToken;
import uk.co.oblero.onelan.playercommons.common.LogCategories;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

public class LicenseManager
{
	private final static PlayerLogger log = PlayerLogger.getInstance ();

	private static final String TAG = LogCategories.LogCategory.LICENSING.toString ();
	/**
	 * The %d is filled with one more than the number of license files already present, so a folder
	 * holding two files gets license.3.txt next.
	 */
	private static final String LICENSE_TEXT_FILE_FMT = "license.%d.txt";

	public static final String FACTORY_CONFIG_FILE = "factory_install_options.xml";

	/**
	 * Stays null until init runs, and getInstance returns it as it is, so callers before init get
	 * null.
	 */
	private static LicenseManager instance;

	private final Context context;

	private LicenseManager (Context context)
	{
		this.context = context;
	}

	/**
	 * Only the first call creates the instance; later calls, even with a different context, change
	 * nothing.
	 */
	public static void init (Context ctx)
	{
		if (instance == null)
		{
			instance = new LicenseManager (ctx);
		}
	}

	public static LicenseManager getInstance ()
	{
		return instance;
	}

	/**
	 * Called only from loadLicenseFiles, and only once at least one feature list was collected. It
	 * holds one list per valid license file.
	 */
	private void updateCache (String serialNumber, List<List<Feature>> licensePacks)
	{
		log.logDebug (TAG, "Updating licensing cache...");

		LicenseCache.update (serialNumber, licensePacks);

		getActivationCodes ();
	}

	/**
	 * Reports licensed whenever a cache exists, without looking at individual features here. The
	 * cache is cleared at the start of each load and refilled only when some file yields features,
	 * so a failed load makes this false.
	 */
	public synchronized boolean isLicensed ()
	{
		if (LicenseCache.getInstance () == null)
		{
			log.logInfo (TAG, "Device may not be licensed as License cache has not been set yet.");
			return false;
		}

		log.logInfo (TAG, "Assume device is licensed as cache is available");
		return true;
	}

	/**
	 * Returns the cache's name value, or null when no cache exists.
	 */
	public synchronized String getSerialNumber ()
	{
		log.logDebug (TAG, "Get Serial Number...");
		LicenseCache cache = LicenseCache.getInstance ();
		if (cache == null)
		{
			log.logDebug (TAG, "Unable to get Serial Number as no license cache");
			return null;
		}
		return cache.getName ();
	}

	/**
	 * Without a cache this returns a new empty list rather than null.
	 */
	private synchronized List<String> getActivationCodes ()
	{
		log.logDebug (TAG, "Get activation code...");
		LicenseCache cache = LicenseCache.getInstance ();
		if (cache == null)
		{
			log.logDebug (TAG, "Unable to get Activation Code no license cache");
			return new ArrayList<String> ();
		}
		return cache.getActivationCodes ();
	}

	public synchronized boolean hasBooleanFeature (FeatureToken featureToken)
	{
		log.logDebug (TAG, "Attempting to check boolean license feature for " + featureToken + "...");

		LicenseCache cache = LicenseCache.getInstance ();
		if (cache == null)
		{
			log.logError (TAG, "Unable to check for licensed boolean feature '" + featureToken + "' as license cache is not available.");
			return false;
		}

		return cache.hasBooleanFeature (featureToken);
	}

	/**
	 * Passes each activation code through ProductKeyDeriver and gathers the results in a TreeSet,
	 * which drops duplicates and sorts them. Null or blank results are skipped. For example, codes
	 * deriving to "B", "A" and "B" give ["A", "B"]. With no cache the list is empty.
	 */
	public List<String> getUniqueActivationCodes ()
	{
		Set<String> uniqueDerivedKeys = new TreeSet<String> ();
		for (String licensedActivationCode : getActivationCodes ())
		{
			String derivedKey = ProductKeyDeriver.deriveKey (licensedActivationCode);
			if (derivedKey != null && !derivedKey.trim ().isEmpty ())
			{
				uniqueDerivedKeys.add (derivedKey);
			}
		}
		return new ArrayList<String> (uniqueDerivedKeys);
	}

	public synchronized Set<String> getLicensedFeatures ()
	{
		log.logDebug (TAG, "Attempting to get all licensed features...");

		LicenseCache cache = LicenseCache.getInstance ();
		if (cache == null)
		{
			log.logError (TAG, "Unable to get all licensed features as license cache is not available.");
			return new TreeSet<String> ();
		}

		return cache.getLicensedFeatures ();
	}

	/**
	 * Returns an empty set, not null, when no cache exists.
	 */
	public synchronized Set<String> getStringListFeature (FeatureToken featureToken)
	{
		log.logDebug (TAG, "Attempting to check string list license feature for '" + featureToken + "'...");

		LicenseCache cache = LicenseCache.getInstance ();
		if (cache == null)
		{
			log.logError (TAG, "Unable to check for licensed list of string features '" + featureToken + "' as license cache is not available.");
			return new TreeSet<String> ();
		}

		return cache.getStringFeatureValues (featureToken);
	}

	/**
	 * Unlike the set-returning queries, this returns null when no cache exists.
	 */
	public synchronized String getStringFeature (FeatureToken featureToken)
	{
		log.logDebug (TAG, "Attempting to check string license feature for '" + featureToken + "'...");

		LicenseCache cache = LicenseCache.getInstance ();
		if (cache == null)
		{
			log.logError (TAG, "Unable to check for licensed string feature '" + featureToken + "' as license cache is not available.");
			return null;
		}

		return cache.getStringFeature (featureToken);
	}

	/**
	 * Public external-storage folder named PlayerSettings. License files, saved license text and
	 * the factory options file all live here.
	 */
	public static File getLicenseDirectory ()
	{
		return Environment.getExternalStoragePublicDirectory ("PlayerSettings");
	}

	private File[] findLicenseFiles (File directory)
	{

		log.logDebug (TAG, String.format ("Examining %s for license files...", directory));

		// Names must start with "license." and end with ".txt", case-sensitively, so license.1.txt
		// matches but License.1.TXT does not. listFiles returns null if the folder is missing or
		// cannot be read, and it gives no ordering. That order decides which valid file supplies
		// the serial number during loading.
		File[] licenseFiles = directory.listFiles ((dir, name) -> name.startsWith ("license.") && name.endsWith (".txt"));

		log.logDebug (TAG, String.format (Locale.UK, "Found %d existing license files", licenseFiles != null ? licenseFiles.length : 0));

		return licenseFiles;
	}


	public boolean loadDefaultLicenses ()
	{
		File licenseDirectory = getLicenseDirectory ();
		return loadLicenseFiles (licenseDirectory);
	}

	/**
	 * Rebuilds the cache from every license file in the folder. Returns true only if at least one
	 * file verified and parsed to a non-empty feature list.
	 */
	protected synchronized boolean loadLicenseFiles (File licenseDirectory)
	{
		log.logInfo (TAG, "Determine if license is installed and valid...");

		// Clearing first means every early false return leaves no cache behind, so stale licenses
		// are not kept after a failed load.
		LicenseCache.clear ();

		// External storage must be mounted read-write; a read-only mount also fails this check.
		if (!Environment.getExternalStorageState ().equals (Environment.MEDIA_MOUNTED))
		{
			log.logError (TAG, "Unable to load licenses as filesystem not mounted.");
			return false;
		}

		log.logDebug (TAG, String.format ("Determine license files in: %s...", licenseDirectory));

		// Do we have a license file
		File[] licenseFiles = findLicenseFiles (licenseDirectory);
		if (licenseFiles == null || licenseFiles.length == 0)
		{
			log.logError (TAG, "No license files where found!");
			return false;
		}

		// A single verifier serves every file in this load.
		ActivationVerifier av = newValidator ();
		List<List<Feature>> features = new ArrayList<List<Feature>> ();

		String serialNumber = null;
		log.logDebug (TAG, String.format (Locale.UK, "Process %d license files...", licenseFiles.length));

		for (File licenseFile : licenseFiles)
		{
			log.logDebug (TAG, "Attempting to read and process license file: " + licenseFile.getAbsolutePath () + "...");

			String licenseText = readLicenseText (licenseFile);
			if (licenseText == null || licenseText.isEmpty ())
			{
				log.logError (TAG, String.format ("License file: %s does not contain a license", licenseFile.getAbsolutePath ()));
			}
			else
			{
				try
				{
					log.logDebug (TAG, "Attempting to validate license text...");
					// A file that fails verification is logged and skipped, and the loop goes on
					// with the remaining files.
					if (!av.verify (licenseText))
					{
						log.logError (TAG, "License file was found but does not contain a valid license for this device: " + licenseFile.getAbsolutePath ());
					}
					else
					{
						log.logInfo (TAG, String.format ("License file: %s is valid and will be used", licenseFile.getAbsolutePath ()));

						// Only the first verified file sets the serial number. Later valid files
						// add features but leave it unchanged.
						if (serialNumber == null)
						{
							serialNumber = av.getSerialNumber (licenseText);
							log.logInfo (TAG, String.format ("Device serial number is %s", serialNumber));
						}

						LicenseParser lp = new LicenseParser ();
						List<Feature> licenseFeatures = lp.parseFeatures (licenseText);
						// A verified file that parses to no features is not added, so on its own
						// it cannot make the load succeed.
						if (licenseFeatures.size () == 0)
						{
							log.logError (TAG, String.format ("License file: %s did not contain any parsable features!", licenseFile.getAbsolutePath ()));
						}
						else
						{
							features.add (licenseFeatures);
						}
					}
				}
				catch (GeneralSecurityException gse)
				{
					// A GeneralSecurityException affects only this file, which is skipped.
					log.logError (TAG, String.format ("Unable to process license file: %s - %s", licenseFile.getAbsolutePath (), gse.getMessage ()));
				}
			}
		}

		// Example: with three files, where one is empty, one fails verification and one parses to
		// features, there is one list and the result is true. If no file gives features, the cache
		// stays cleared.
		if (features.size () == 0)
		{
			log.logError (TAG, "No valid License files were found!");
			return false;
		}

		updateCache (serialNumber, features);

		return true;

	}

	/**
	 * Reads a file that holds either a serialized String or plain UTF-8 text. Returns it with all
	 * carriage returns removed, or null when neither form can be read.
	 */
	private static String readLicenseText (File licenseFile)
	{
		InputStream fileInput = null;
		BufferedInputStream buffer = null;
		ObjectInputStream oInput = null;
		String licenceText = null;
		try
		{
			fileInput = new FileInputStream (licenseFile);
			buffer = new BufferedInputStream (fileInput);
			// ObjectInputStream reads the stream header in its constructor, so a plain-text file
			// normally fails here with an IOException and goes to the text fallback.
			oInput = new ObjectInputStream (buffer)
			{
				@Override
				protected Class<?> resolveClass (ObjectStreamClass desc) throws IOException, ClassNotFoundException
				{
					// Any class descriptor other than String is refused. The InvalidClassException
					// this throws is an IOException, so any other object type also leads to the
					// plain-text fallback.
					if (!String.class.getName ().equals (desc.getName ()))
					{
						throw new InvalidClassException (desc.getName (), "Unexpected class in license file");
					}
					return super.resolveClass (desc);
				}

				@Override
				protected Class<?> resolveProxyClass (String[] interfaces) throws IOException, ClassNotFoundException
				{
					// Proxy objects are refused the same way and also lead to the text fallback.
					throw new InvalidClassException ("Unexpected proxy class in license file");
				}
			};
			// Only String objects get past the class checks, so this cast cannot fail on a
			// non-null result.
			licenceText = (String) oInput.readObject ();
		}
		// If the serialized read fails then try to read it as plain text
		catch (IOException | ClassNotFoundException ex)
		{
			log.logException (TAG, "Unable to read serialised object: " + ex, ex);

			log.logDebug (TAG, "Failed to read via serialisation, attempting to read via plain text...");
			licenceText = null;
			try
			{
				// The whole file is taken as text, including characters the parser later filters
				// out.
				licenceText = FileUtils.readFileToString (licenseFile, "UTF-8");

				if (licenceText == null)
				{
					log.logError (TAG, "Failed to read plain text object");
				}
				else
				{
					log.logDebug (TAG, "Read " + licenceText.length () + "bytes of license file");
				}
			}
			catch (IOException | UnsupportedCharsetException e)
			{
				log.logException (TAG, "Failed to read text file", e);
			}

		}
		finally
		{
			// closeQuietly swallows close errors. Closing the outer stream also closes the inner
			// ones, and closing an already closed stream has no further effect.
			if (null != oInput)
				IOUtils.closeQuietly (oInput);
			if (null != buffer)
				IOUtils.closeQuietly (buffer);
			if (null != fileInput)
				IOUtils.closeQuietly (fileInput);
		}

		if (null == licenceText)
		{
			log.logError (TAG, "Unable to read license from file: " + licenseFile.getAbsolutePath ());
			return null;
		}

		// Remove the non-posix line feed
		licenceText = licenceText.replaceAll ("\r", "");
		return licenceText;
	}

	/**
	 * Writes the text as a new plain UTF-8 file named after the current file count, for example
	 * license.1.txt in an empty folder. readLicenseText later reads it through its plain-text
	 * path. A folder that cannot be created and a failed write are only logged; nothing is
	 * returned or thrown.
	 */
	public void saveLicenseText (String licenceText)
	{
		log.logInfo (TAG, "Saving " + licenceText.length () + "bytes of license text...");

		File licenseDirectory = Environment.getExternalStoragePublicDirectory ("PlayerSettings");
		if (!licenseDirectory.exists ())
		{
			if (!licenseDirectory.mkdirs ())
			{
				log.logError (TAG, "Unable to create directory : " + licenseDirectory.getAbsolutePath ());
			}
			else
			{
				log.logDebug (TAG, "Successfully created directory : " + licenseDirectory.getAbsolutePath ());
			}
		}

		File[] licenseFiles = findLicenseFiles (getLicenseDirectory ());
		// A null listing counts as zero files, so the name becomes license.1.txt.
		String licenceFileName = String.format (Locale.UK, LICENSE_TEXT_FILE_FMT, (licenseFiles != null ? licenseFiles.length : 0) + 1);

		File file = new File (Environment.getExternalStoragePublicDirectory ("PlayerSettings"), licenceFileName);

		log.logInfo (TAG, "Saving license text to local file: " + file.getAbsolutePath ());
		try
		{
			// This constructor creates or truncates the file. A missing folder or an unknown
			// charset shows up as an IOException subclass, which is caught below.
			PrintWriter out = new PrintWriter (file, "UTF-8");
			out.print (licenceText);
			out.flush ();
			out.close ();
		}
		catch (IOException e)
		{
			log.logException (TAG, "Failed to write licence text to file " + file.getAbsolutePath (), e);
		}
	}

	/**
	 * Builds the path only; the file may not exist.
	 */
	public static File getFactoryOptionsFile ()
	{
		return new File (getLicenseDirectory (), FACTORY_CONFIG_FILE);
	}

	/**
	 * Splits text holding several licenses, separated by blank lines, into one chunk per license,
	 * and returns null for null or empty input. Example: "A\r\nB\r\n\r\n\r\nC" loses its CRs, its
	 * run of three line feeds collapses to two, and the result is ["A\nB", "C"]. "A\rB\r\rC" gives
	 * the same list. The list comes from Arrays.asList, so its size is fixed.
	 */
	public List<String> splitLicenseText (String fullLicenceText)
	{
		if (Strings.isNullOrEmpty (fullLicenceText))
			return null;

		String[] licenseChunks;

		// Drop CR from CRLF text, treat a lone CR as a line feed
		if (fullLicenceText.contains ("\n"))
		{
			fullLicenceText = fullLicenceText.replace ("\r", "");
		}
		else
		{
			fullLicenceText = fullLicenceText.replace ("\r", "\n");
		}

		// Collapse runs of empty lines into a single empty line
		fullLicenceText = fullLicenceText.replaceAll ("\n[\n]+", "\n\n");

		// Split each license from the same text by looking for empty lines
		licenseChunks = fullLicenceText.split ("\n\n");

		return Arrays.asList (licenseChunks);
	}

	/**
	 * Each call makes a fresh ActivationVerifier bound to the context given to init.
	 */
	ActivationVerifier newValidator ()
	{
		return new ActivationVerifier (context);
	}

	/**
	 * Returns true only when the text verifies, parses to features that include a Checksum, and no
	 * verified license file already in the folder has the same Checksum value. Invalid text, an
	 * empty feature list or a missing Checksum all give false. Existing files that cannot be read,
	 * fail verification or fail to parse are skipped rather than counted as matches. Verification
	 * errors reach the caller as GeneralSecurityException.
	 */
	public boolean isUniqueLicense (File licenseDirectory, String licenseText) throws GeneralSecurityException
	{
		if (Strings.isNullOrEmpty (licenseText) || !newValidator ().verify (licenseText))
			return false;

		List<Feature> features = new LicenseParser ().parseFeatures (licenseText);

		if (features.isEmpty ())
			return false;

		Feature checksumFeature = null;

		for (Feature f : features)
		{
			if (f.getDefinition ().getToken () == FeatureToken.Checksum)
			{
				checksumFeature = f;
				break;
			}
		}

		if (checksumFeature == null)
			return false;

		File[] licenseFiles = findLicenseFiles (licenseDirectory);

		// A null listing is treated as no files, so the new license counts as unique.
		for (File licenseFile : licenseFiles != null ? licenseFiles : new File[0])
		{
			String existingLicenseText = readLicenseText (licenseFile);
			if (Strings.isNullOrEmpty (existingLicenseText) || !newValidator ().verify (existingLicenseText))
				continue;

			try
			{
				// checksumFeature was already taken from the new license, so the features list can
				// be reused for each existing file.
				features = new LicenseParser ().parseFeatures (existingLicenseText);
			}
			catch (SecurityException ex)
			{
				continue;
			}

			if (features.isEmpty ())
				continue;

			for (Feature f : features)
			{
				if (f.getDefinition ().getToken () == FeatureToken.Checksum)
				{
					// Both values come from LicenseParser as the Checksum's 13 words, joined
					// without spaces and upper-cased. Differences in case or spacing between the
					// files therefore do not affect the match.
					if (f.getValue ().equals (checksumFeature.getValue ()))
					{
						// An installed license carries the same checksum, so this one is a duplicate
						return false;
					}
				}
			}
		}

		return true;
	}
}
