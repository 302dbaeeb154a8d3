package de.zalreno.android.tommy.text;

import android.app.Application;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;

import de.zalreno.android.commons.component.ApiVersion;
import de.zalreno.android.commons.component.Component;
import de.zalreno.android.commons.util.StreamUtils;
import de.zalreno.android.tommy.core.LocalFile;
import de.zalreno.android.tommy.core.TommyException;
import de.zalreno.android.tommy.core.TommyRuntimeException;
import de.zalreno.android.tommy.core.config.Configuration;
import de.zalreno.android.tommy.file.FileService;
import de.zalreno.android.tommy.file.FileStorageType;
import de.zalreno.android.tommy.file.UpdateFinishedListener;
import de.zalreno.android.tommy.file.UpdateHandler;
import de.zalreno.android.tommy.text.output.CssFontListOutputBuilder;
import de.zalreno.android.tommy.text.output.FontListOutputBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONObject;

@Component(FontManager.class)
@ApiVersion(1)
@Singleton
public class FontManagerApi1 implements FontManager, UpdateFinishedListener {

	private static final String TAG = "FontManager";
	private static final String FONT_RES_DIR = "fonts";

	// JSON properties
	private static final String JSON_NAME = "name";
	private static final String JSON_DISPLAY_NAMES = "displayNames";
	private static final String JSON_REGULAR = "regular";
	private static final String JSON_BOLD = "bold";
	private static final String JSON_ITALIC = "italic";
	private static final String JSON_BOLD_ITALIC = "boldItalic";
	private static final String JSON_DEFAULT_LANGUAGE = "c";

	private static final String[] SYSTEM_FONT_DIRS = new String[]{ "/system/fonts", "/system/font", "/data/fonts" };

	/**
	 * The app's context.
	 */
	private final WeakReference<Application> mApp;
	/**
	 * The file service.
	 */
	private final FileService mFileService;
	/**
	 * A list of fonts.
	 */
	private final HashMap<String, JSONObject> mFontDefs;
	/**
	 * Cache for already loaded typefaces.
	 */
	private final HashMap<String, Typeface> mTypefaces;
	/**
	 * The URL schema for requests to create the font list (Web installations only).
	 */
	private final String mUrlSchema;

	/**
	 * Black-list inhaltend alle Fonts, die nicht verwendet werden sollen.
	 */
	private final List<String> fontBlackList;

	@Inject
	FontManagerApi1(Application app, Configuration config, FileService fileService, UpdateHandler updateHandler) throws TommyRuntimeException {
		mApp = new WeakReference<Application>(app);
		// Held weakly so this singleton does not keep the application alive;
		// getCheckedApplication() throws once it has been collected.
		mFileService = fileService;
		mFontDefs = new HashMap<String, JSONObject>();
		mTypefaces = new HashMap<String, Typeface>();
		mUrlSchema = config.getString("pgx_FontApi_UrlSchema");

		// Blacklist anlegen (vor dem Laden, da dieses im Hintergrund darauf zugreift)
		fontBlackList = createBlacklist();

		// Start loading
		reloadAsync();

		// Listen to updates
		updateHandler.addUpdateFinishedListener(this);
	}

	/**
	 * Returns the application.
	 *
	 * @return The application instance.
	 * @throws IllegalStateException If the application was already disposed.
	 */
	protected final Application getCheckedApplication() throws IllegalStateException {
		Application app = mApp.get();

		if (app == null) {
			throw new IllegalStateException("The application is not avaialble.");
		}

		return app;
	}

	/**
	 * Creates a unique key for caching typefaces.
	 *
	 * @param fontName The fullname of the requested font.
	 * @param style    The style of the requested font (see Typeface.style).
	 * @return A unique key.
	 */
	private String getCacheKey(String fontName, int style) {
		// Example: "Arial" with Typeface.BOLD (1) gives "Arial@1". Each style of a font is cached
		// separately.
		return fontName + '@' + style;
	}

	/**
	 * Sucht nach Fonts im Gerätespeicher.
	 */
	private void registerSystemFonts() {
		Log.i(TAG, "Register system fonts");
		FileFilter filter = new FileFilter() {

			@Override
			public boolean accept(File file) {
				// CHeck file extension
				return file.getName().toLowerCase().endsWith(".ttf");
			}

		};
		for (String path : SYSTEM_FONT_DIRS) {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "Scan system directory for fonts: " + path);
			}
			File fontsDir = new File(path);

			if (fontsDir.isDirectory()) {
				// listFiles() returns null on an I/O error; that directory is then skipped.
				File[] fontFiles = fontsDir.listFiles(filter);
				if (fontFiles == null) {
					continue;
				}
				for (File fontFile : fontFiles) {
					try {
						String fontName = TTFUtils.getTtfFontName(fontFile);
						if (fontName == null) {
							// Thrown into the catch below, so a file whose name cannot be parsed
							// is skipped like any other unreadable file.
							throw new TommyRuntimeException("Unable to parse font name.");
						}

						//Pruefe ob auf der Blacklist
						if (isFontOnBlackList(fontName)) {
							if (Log.isLoggable(TAG, Log.DEBUG)) {
								Log.d(TAG, "Font excluded (on blacklist): " + fontName);
							}
							continue;
						}

						// The typeface is created only to read its bold and italic flags, which
						// decide the style slot below.
						Typeface tf = Typeface.createFromFile(fontFile);

						// Read definition
						JSONObject fontDef;
						// Several files with the same font name merge into one definition, one per
						// style. A later file with the same style overwrites the earlier path.
						if (mFontDefs.containsKey(fontName)) {
							fontDef = mFontDefs.get(fontName);
						} else {
							fontDef = new JSONObject();

							// Create font definition
							fontDef.put(JSON_NAME, fontName);
							JSONObject displayNames = new JSONObject();
							fontDef.put(JSON_DISPLAY_NAMES, displayNames);
							displayNames.put(JSON_DEFAULT_LANGUAGE, fontName);

							// Store definition
							mFontDefs.put(fontName, fontDef);
						}

						// Update font definition
						String fontPath = fontFile.getAbsolutePath();
						if (tf.isBold()) {
							if (tf.isItalic()) {
								fontDef.put(JSON_BOLD_ITALIC, fontPath);
							} else {
								fontDef.put(JSON_BOLD, fontPath);
							}
						} else {
							if (tf.isItalic()) {
								fontDef.put(JSON_ITALIC, fontPath);
							} else {
								fontDef.put(JSON_REGULAR, fontPath);
							}
						}
						if (Log.isLoggable(TAG, Log.DEBUG)) {
							Log.d(TAG, "Register system font: " + fontName);
						}

					} catch (Exception e) {
						if (Log.isLoggable(TAG, Log.DEBUG)) {
							Log.d(TAG, "Unable to read font '" + fontFile + ": " + e.getMessage(), e);
						} else {
							Log.d(TAG, "Unable to read font '" + fontFile + ": " + e.getMessage());
						}
						// A bad file is logged and skipped, so one file cannot stop the scan.
						continue;
					}
				}
			}
		}
	}

	/**
	 * Prueft, ob die entsprechende Font auf der Blacklist steht.
	 *
	 * @param fontName Der Name der Font.
	 * @return true, falls auf der Blacklist
	 */
	private boolean isFontOnBlackList(String fontName) {
		for (String blackListEntry : fontBlackList) {
			if (fontName.matches(blackListEntry)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Legt die Blacklist der Fonts an, die nicht geladen werden duerfen.
	 *
	 * @return Liste regulaerer Ausdruecke fuer auszuschliessende Fontnamen.
	 */
	private List<String> createBlacklist() {
		List<String> blackList = new ArrayList<>();
		// String.matches() must match the whole name, so the surrounding ".*" makes each entry a
		// case-insensitive substring test. For example, "Samsung Sans" is excluded by this entry.
		blackList.add(".*(?i)clock(?-i).*");
		blackList.add(".*(?i)noto sans(?-i).*");
		blackList.add(".*(?i)samsung(?-i).*");
		blackList.add(".*(?i)snum(?-i).*");
		blackList.add(".*(?i)sec(?-i).*");
		return blackList;
	}

	/**
	 * Looks for custom fonts.
	 */
	private void registerCustomFonts() {
		try {
			// If the listing itself fails, the outer catch ends registration and no custom fonts
			// are registered.
			for (String fontSource : mFileService.listFiles(FONT_RES_DIR, ".*\\.json")) {
				try (LocalFile updatedFontDef = mFileService.read(FONT_RES_DIR + '/' + fontSource)) {
					try (InputStream updatedDefStream = updatedFontDef.getInputStream()) {
						try (ByteArrayOutputStream json = new ByteArrayOutputStream()) {
							StreamUtils.copy(updatedDefStream, json);
							// Decoded with the platform default charset. The definition must
							// contain "name", otherwise getString() throws and this file is
							// skipped.
							JSONObject fontDef = new JSONObject(new String(json.toByteArray()));
							String fontName = fontDef.getString(JSON_NAME);
							mFontDefs.put(fontName, fontDef);
							if (Log.isLoggable(TAG, Log.DEBUG)) {
								Log.d(TAG, "Register custom font: " + fontName);
							}
						}

					}
				} catch (Exception e) {
					if (Log.isLoggable(TAG, Log.DEBUG)) {
						Log.d(TAG, "Unable to read font definition '" + fontSource + ": " + e.getMessage(), e);
					} else {
						Log.d(TAG, "Unable to read font definition '" + fontSource + ": " + e.getMessage());
					}
					continue;
				}
			}
		} catch (Exception e) {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "Unable to read font definitions: " + e.getMessage(), e);
			} else {
				Log.d(TAG, "Unable to read font definition: " + e.getMessage());
			}
		}
	}

	@Override
	synchronized public void reload() throws TommyException {
		// Clear current fonts
		mFontDefs.clear();

		// Search system fonts
		registerSystemFonts();

		// Search custom fonts
		registerCustomFonts();
	}

	/**
	 * Performs an asynchronous reset.
	 */
	private void reloadAsync() {
		// Reset in background
		new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... params) {

				try {
					reload();
				} catch (TommyException e) {
					Log.e(TAG, "Error while loading fonts", e);
				}

				return null;
			}

		}.execute();
	}

	/**
	 * Returns the requested style.
	 *
	 * @param bold   True, if the font-weight is set to bold.
	 * @param italic True, if the font-style is set to italic.
	 * @return The requested style.
	 */
	private int getStyle(boolean bold, boolean italic) {
		if (italic) {
			if (bold) {
				return Typeface.BOLD_ITALIC;
			} else {
				return Typeface.ITALIC;
			}
		} else if (bold) {
			return Typeface.BOLD;
		} else {
			return Typeface.NORMAL;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	synchronized public void getFonts(FontListOutputBuilder<?> output) throws IllegalArgumentException, TommyException {
		if (output == null) {
			throw new IllegalArgumentException("The output builder is null.");
		}

		// One malformed definition aborts the whole listing with a TommyException; no partial list
		// is kept.
		for (JSONObject fontDef : mFontDefs.values()) {

			try {
				// Read properties
				String name = fontDef.getString(JSON_NAME);
				boolean regular = fontDef.has(JSON_REGULAR);
				boolean bold = fontDef.has(JSON_BOLD);
				boolean italic = fontDef.has(JSON_ITALIC);
				boolean boldItalic = fontDef.has(JSON_BOLD_ITALIC);

				// Parse display names
				JSONObject displayNames = fontDef.getJSONObject(JSON_DISPLAY_NAMES);
				Map<String, String> displayNameMap = new HashMap<String, String>();
				Iterator<String> languages = displayNames.keys();
				while (languages.hasNext()) {
					String language = languages.next();
					displayNameMap.put(language, displayNames.getString(language));
				}

				// Add to list
				if (regular) {
					output.setFont(name, false, false, displayNameMap, getFontPath(name, false, false));
				}
				if (bold) {
					output.setFont(name, true, false, displayNameMap, getFontPath(name, true, false));
				}
				if (italic) {
					output.setFont(name, false, true, displayNameMap, getFontPath(name, false, true));
				}
				if (boldItalic) {
					output.setFont(name, true, true, displayNameMap, getFontPath(name, true, true));
				}

			} catch (Exception e) {
				throw new TommyException("Error while reading font definition: " + fontDef, e);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	synchronized public Typeface getTypeface(String fontName, boolean bold, boolean italic) throws IllegalArgumentException, TommyException {
		if (fontName == null) {
			throw new IllegalArgumentException("The font name is null.");
		}

		// "default" bypasses both the cache and the font definitions.
		if (fontName.equals(DEFAULT_FONT_NAME)) {
			return Typeface.defaultFromStyle(getStyle(bold, italic));
		} else {
			// Create a cache key for the requested style
			String cacheKey = getCacheKey(fontName, getStyle(bold, italic));

			// Find typeface
			if (!mTypefaces.containsKey(cacheKey)) {
				// Filled only after a successful load. A failure throws before put(), so it is
				// retried on the next call.
				mTypefaces.put(cacheKey, loadTypeface(fontName, bold, italic));
			}
			return mTypefaces.get(cacheKey);
		}
	}

	/**
	 * Loads a typeface of the requested name.
	 *
	 * @param fontName The font's full name.
	 * @param bold     True, if the font should be styled bold.
	 * @param italic   True, if the font should be styled italic.
	 * @return The requested typeface.
	 * @throws TommyException If an error occured.
	 */
	private Typeface loadTypeface(String fontName, boolean bold, boolean italic) throws TommyException {

		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "Load font: name=" + fontName + "; bold=" + bold + "; italic:=" + italic);
		}

		// Get font file
		String fontPath;
		try {
			fontPath = getFontPath(fontName, bold, italic);
		} catch (Exception e) {
			throw new TommyException("Cannot load font '" + fontName + "' for style (bold: " + bold + "; italic: " + italic + ").", e);
		}

		// Check, if font file is placed on system directories
		for (String systemDir : SYSTEM_FONT_DIRS) {

			// System paths are absolute, so they are loaded directly without the file service.
			if (fontPath.startsWith(systemDir)) {

				// Create typeface
				try {
					if (Log.isLoggable(TAG, Log.DEBUG)) {
						Log.d(TAG, "Load system font '" + fontName + "' for style (bold: " + bold + "; italic: " + italic + "): " + fontPath);
					}
					return Typeface.createFromFile(fontPath);
				} catch (Exception e) {
					throw new TommyException("Cannot load font '" + fontName + "' for style (bold: " + bold + "; italic: " + italic + ").", e);
				}

			}
		}

		try {

			// Get relative font path
			String relPath = fontPath.substring(fontPath.indexOf("fonts/"));

			// Check, if the font file is stored within the application's assets
			FileStorageType storageType = mFileService.isFile(relPath);
			if (storageType == FileStorageType.APPLICATION) {
				// Create typeface
				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, "Load custom font '" + fontName + "' for style (bold: " + bold + "; italic: " + italic + ") from assets: " + fontPath);
				}
				return Typeface.createFromAsset(getCheckedApplication().getAssets(), fontPath.substring("file:///android_asset/".length()));
			} else {
				// Create typeface
				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, "Load custom font '" + fontName + "' for style (bold: " + bold + "; italic: " + italic + ") from application data: " + fontPath);
				}
				return Typeface.createFromFile(fontPath);
			}

		} catch (Exception e) {
			throw new TommyException("Cannot load font '" + fontName + "' for style (bold: " + bold + "; italic: " + italic + ").", e);
		}
	}

	/**
	 * Returns the absolute path to the requested font.
	 *
	 * @param fontName The font name.
	 * @param bold     True, if the font should be styled bold.
	 * @param italic   True, if the font should be styled italic.
	 * @return The font file.
	 * @throws TommyException
	 * @throws FileNotFoundException
	 */
	private String getFontPath(String fontName, boolean bold, boolean italic) throws TommyException, FileNotFoundException {

		// Get definition
		JSONObject fontDef = mFontDefs.get(fontName);

		// Test, if the font is available
		if (fontDef == null) {
			throw new TommyException("Font '" + fontName + "' not found.");
		}

		// Get style
		String path;
		// A style the definition lacks makes getString() throw, which is reported as "not found"
		// for that style.
		try {
			if (bold) {
				if (italic) {
					path = fontDef.getString(JSON_BOLD_ITALIC);
				} else {
					path = fontDef.getString(JSON_BOLD);
				}
			} else if (italic) {
				path = fontDef.getString(JSON_ITALIC);
			} else {
				path = fontDef.getString(JSON_REGULAR);
			}
		} catch (Exception e) {
			throw new TommyException("Font '" + fontName + "' for style (bold: " + bold + "; italic: " + italic + ") not found.", e);
		}

		// Check, if font file is placed on system directories
		for (String systemDir : SYSTEM_FONT_DIRS) {

			if (path.startsWith(systemDir)) {

				// Return absolute path
				return path;

			}
		}

		// Prepare relative path
		String relPath = FONT_RES_DIR + '/' + path;

		// Custom fonts are resolved by the file service
		return mFileService.getAbsolutePath(relPath);
	}

	@Override
	public String getAcceptedSchema() {
		return mUrlSchema;
	}

	@Override
	public LocalFile dispatchRequest(String url) throws IllegalArgumentException, IOException, TommyException {
		// Create list
		CssFontListOutputBuilder builder = new CssFontListOutputBuilder();
		// The list is rebuilt from the current definitions on every request.
		getFonts(builder);

		// Create file
		byte[] fontList = builder.build();
		// The content length is the byte count of the built list.
		return new LocalFile(new ByteArrayInputStream(fontList), "text/plain", fontList.length);
	}

	@Override
	public void onUpdateFinished() {
		// Perform a reset
		reloadAsync();
	}
}
