/*
 * Turns a small HTML-like markup of html, p and span tags with inline CSS into an Android
 * Spannable. The markup is first squeezed so that layout whitespace between tags does not reach
 * the text, then fed to a SAX reader with a fresh handler per call. The handler appends character
 * data to one builder, turns each decoration tag's style attribute into a list of span objects,
 * and records where each list starts and ends. Fonts are inherited through a stack kept in step
 * with the open tags. Spans are attached to the text in one pass when the html element closes.
 */
package de.zalreno.android.tommy.text;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import de.zalreno.android.commons.component.Component;
import de.zalreno.android.commons.util.StringUtils;
import de.zalreno.android.tommy.core.TommyException;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser implementation.
 */
@Component(TextInputParser.class)
@Named("IPLabsRtf2Spannable")
@Singleton
public class ZalreNoRtf2SpannableParser implements TextInputParser<Spannable> {

	private static final String TAG = "TextInputParser";

	/**
	 * Supplies the default typeface and any typeface named by a CSS font declaration.
	 */
	final FontManager mFontMan;

	@Inject
	ZalreNoRtf2SpannableParser(final FontManager fontMan) {
		mFontMan = fontMan;
	}

	@SuppressWarnings("boxing")
	@Override
	public Spannable parse(final String content, final float sizeFactor)
			throws TommyException {
		final boolean isDebugLoggable = Log.isLoggable(TAG, Log.DEBUG);

		if (isDebugLoggable) {
			Log.d(TAG, "Parsing RTF string");
		}

		try {
			XMLReader reader = SAXParserFactory.newInstance().newSAXParser()
					.getXMLReader();
			// External entities are never resolved.
			reader.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			reader.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
			// The handler holds all per-parse state, so each call builds its own and the singleton
			// parser shares only the font manager.
			final HtmlRtfHandler handler = new HtmlRtfHandler(sizeFactor);
			reader.setContentHandler(handler);

			try (StringReader strReader = new StringReader(
					normalizeHtml(content))) {

				InputSource inputSource = new InputSource(strReader);

				reader.parse(inputSource);
				// Spans are only present if the html end tag was reached, since that event applies
				// them.
				return handler.getResult();
			}
		}
		catch (SAXException | ParserConfigurationException | IOException e) {
			throw new TommyException("Error while parsing styled text.", e);
		}
	}

	private static String normalizeHtml(final String html) {
		String result = html.replaceAll("\n", " ").replaceAll("(\\s){2,}", " ");
		Matcher m = Pattern.compile("\\s*(</?(?:p|html)(?:>|[\\s/][^>]*>))\\s*",
				Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(result);

		StringBuffer buffer = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(buffer, "$1");
		}
		m.appendTail(buffer);
		result = buffer.toString();

		// Keeps the space inside a closing span and drops the one after it.
		result = result.replaceAll(" </span> ", " </span>");
		// Between two adjacent spans the space before the close is dropped and the one after the
		// next open tag kept, e.g. "a </span><span> b" becomes "a</span><span> b", so one space
		// survives.
		m = Pattern.compile(
				"\\s(</span><(?:span.?)(?:>|[\\s/][^>]*>)\\s)",
				Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(result);
		buffer.setLength(0);
		while (m.find()) {
			m.appendReplacement(buffer, "$1");
		}
		m.appendTail(buffer);
		result = buffer.toString();
		// Drops whitespace right after a paragraph that opens with a span.
		m = Pattern.compile(
				"(<(?:p.?)(?:>|[\\s/][^>]*>)<(?:span.?)(?:>|[\\s/][^>]*>))\\s",
				Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(result);
		buffer.setLength(0);
		while (m.find()) {
			m.appendReplacement(buffer, "$1");
		}
		m.appendTail(buffer);
		result = buffer.toString();

		result = result.replaceAll("\\s</span></p>", "</span></p>");
		// Replaced after the collapse, so a run of &nbsp; still yields several spaces.
		result = result.replaceAll("&nbsp;", " ");

		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "Normalized RTF string: " + result);
		}
		return result;
	}

	/**
	 * XML handler.
	 */
	final class HtmlRtfHandler extends DefaultHandler {

		private static final String TAG_SPAN = "span";

		private static final String TAG_P = "p";

		private static final String TAG_HTML = "html";

		private static final String ATTR_STYLE = "style";

		private static final String UNIT_EM = "em";

		private static final String UNIT_MM = "mm";

		private static final String CSS_FONT_STYLE_NORMAL = "normal";

		private static final String CSS_FONT_WEIGHT_NORMAL = "normal";

		private static final String CSS_TEXT_ALIGN = "text-align";

		private static final String CSS_COLOR = "color";

		private static final String CSS_FONT_FAMILY = "font-family";

		private static final String CSS_FONT_SIZE = "font-size";

		private static final String CSS_FONT_WEIGHT = "font-weight";

		private static final String CSS_FONT_STYLE = "font-style";

		private static final String CSS_LINE_HEIGHT = "line-height";

		private static final String CSS_TEXT_ALIGN_RIGHT = "right";

		private static final String CSS_TEXT_ALIGN_LEFT = "left";

		private static final String CSS_TEXT_ALIGN_CENTER = "center";

		/**
		 * Text from all character events; spans are set on it only at the end.
		 */
		private final SpannableStringBuilder mSpannable;

		/**
		 * Style lists of the currently open decoration tags, popped on each end tag.
		 */
		private final Stack<List<Object>> mStyles;

		/**
		 * Every style list in start-tag order, paired by position with mStylesStartPos.
		 */
		private final LinkedList<List<Object>> mSortedStyles;

		private final LinkedList<Integer> mStylesStartPos;

		/**
		 * Keyed by list identity via StyleList, so two elements with equal span contents, such as
		 * two empty lists, keep separate end positions.
		 */
		private final HashMap<List<Object>, Integer> mStylesEndPos;

		private final float mSizeFactor;

		/**
		 * Base size in mm used for em line heights; stays 10 unless the html tag gives a
		 * font-size.
		 */
		private float mBaseFontSize = 10;

		/**
		 * Gets one entry per open decoration tag, even when the font is unchanged, so the pop in
		 * onEndDecorationTag stays aligned with mStyles.
		 */
		private final Stack<TypefaceSpan> mFonts;

		/**
		 * Creates a new XML handler.
		 *
		 * @param sizeFactor Factor to apply to the resulting size attributes.
		 */
		HtmlRtfHandler(final float sizeFactor) {
			mSizeFactor = sizeFactor;

			mSpannable = new SpannableStringBuilder();
			mStyles = new Stack<>();
			mSortedStyles = new LinkedList<>();
			mStylesStartPos = new LinkedList<>();
			mStylesEndPos = new HashMap<>();
			mFonts = new Stack<>();
			// Seeds the stack so handleFont always has an inherited font to peek at, even for the
			// root.
			try {
				mFonts.push(new TypefaceSpan(FontManager.DEFAULT_FONT_NAME, mFontMan.getTypeface(
						FontManager.DEFAULT_FONT_NAME, false, false)));
			}
			catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		/**
		 * Returns the styled text.
		 *
		 * @return Styled text.
		 */
		public Spannable getResult() {
			return mSpannable;
		}

		@SuppressWarnings("boxing")
		@Override
		public void characters(final char[] ch, final int start,
				final int length) throws SAXException {
			// SAX may split one text run over several calls; appending joins them.
			mSpannable.append(new String(ch, start, length));
		}

		@SuppressWarnings("boxing")
		@Override
		public void startElement(final String uri, final String localName,
				final String qName, final Attributes attributes)
				throws SAXException {
			// Tags match case-insensitively on qName; an unknown tag pushes nothing and its end
			// tag does nothing, so the stacks stay balanced.
			switch (qName.toLowerCase()) {
				case TAG_HTML:
					onStartDecorationTag(attributes, true);
					break;
				case TAG_P:
					// Paragraphs are separated by one newline, added before the start position is
					// recorded so it lies outside the paragraph's spans.
					if (mSpannable.length() > 0) {
						mSpannable.append('\n');
					}
					onStartDecorationTag(attributes, false);
					break;
				case TAG_SPAN:
					onStartDecorationTag(attributes, false);
					break;
				default:
					Log.w(TAG, "Unsupported tag: " + qName);
			}
		}

		@SuppressWarnings("boxing")
		@Override
		public void endElement(final String uri, final String localName,
				final String qName) throws SAXException {
			switch (qName.toLowerCase()) {
				case TAG_HTML:
					onEndDecorationTag();
					// Finalize parsing
					onDocumentParsed();
					break;
				case TAG_P:
				case TAG_SPAN:
					onEndDecorationTag();
					break;
				default:
			}
		}

		/**
		 * Lists are taken in start order, each paired with the next start position and its own
		 * recorded end; an empty list sets no spans.
		 */
		private void onDocumentParsed() {
			final SpannableStringBuilder spannable = mSpannable;
			final LinkedList<List<Object>> styles = mSortedStyles;
			final LinkedList<Integer> stylesStartPos = mStylesStartPos;
			final HashMap<List<Object>, Integer> stylesEndPos = mStylesEndPos;

			while (!styles.isEmpty()) {
				List<Object> currentStyles = styles.removeFirst();

				final int start = stylesStartPos.removeFirst();
				final int end = stylesEndPos.remove(currentStyles);
				for (Object style : currentStyles) {
					spannable.setSpan(style, start, end,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}

		private void onEndDecorationTag() {
			// Well-formed XML guarantees this is the list of the tag now closing.
			final List<Object> style = mStyles.pop();
			final int end = mSpannable.length();

			mStylesEndPos.put(style, end);
			mFonts.pop();
		}

		@SuppressWarnings("boxing")
		private void onStartDecorationTag(final Attributes attributes,
				final boolean isRoot) {
			// Handle style attribute
			final StyleList currentStyles = new StyleList();
			// A StyleList rather than a plain list so it can key mStylesEndPos by identity.
			debugUnsupportedAttrs(attributes);

			final Map<String, String> styles = getCssStyles(attributes);
			debugUnsupportedCssStyles(styles);

			// Line height is read before the root's base size is set, so an em line-height on the
			// html tag itself uses the previous base.
			handleTextAlign(styles, currentStyles);
			handleColor(styles, currentStyles);
			handleLineHeight(styles, currentStyles);
			handleFontSize(styles, currentStyles);
			if (isRoot) {
				try {
					// The span holds px; the base stays in mm, as handleLineHeight scales it.
					mBaseFontSize = ((FontsizeSpan) currentStyles.getLast()).getSize() / mSizeFactor;
				}
				catch (Exception e) {
					Log.w(TAG, "Missing base font size.");
				}
			}
			handleFont(styles, currentStyles);

			final int start = mSpannable.length();

			mStyles.push(currentStyles);
			mSortedStyles.addLast(currentStyles);
			mStylesStartPos.addLast(start);

		}

		private void handleTextAlign(final Map<String, String> cssStyles,
				final List<Object> currentStyles) {
			final String textAlign = cssStyles.get(CSS_TEXT_ALIGN);
			if (textAlign == null) {
				return;
			}
			Layout.Alignment alignment = null;
			// Any value other than center or right, such as justify, gives ALIGN_NORMAL.
			switch (textAlign) {
				case CSS_TEXT_ALIGN_CENTER:
					alignment = Layout.Alignment.ALIGN_CENTER;
					break;
				case CSS_TEXT_ALIGN_RIGHT:
					alignment = Layout.Alignment.ALIGN_OPPOSITE;
					break;
				case CSS_TEXT_ALIGN_LEFT:
				default:
					alignment = Layout.Alignment.ALIGN_NORMAL;
			}
			currentStyles.add(new AlignmentSpan.Standard(alignment));
		}

		private void handleColor(final Map<String, String> cssStyles,
				final List<Object> currentStyles) {
			final String color = cssStyles.get(CSS_COLOR);
			if (color == null) {
				return;
			}
			// Color.parseColor throws an unchecked exception for unknown colors, which parse's
			// catch does not cover.
			currentStyles.add(new ForegroundColorSpan(Color.parseColor(color)));
		}

		private void handleLineHeight(final Map<String, String> cssStyles,
				final List<Object> currentStyles) {
			String lineHeightStr = cssStyles.get(CSS_LINE_HEIGHT);
			if (lineHeightStr == null) {
				return;
			}
			final float lineHeight;
			// Both units are two letters, so the last two characters are cut; a bare number counts
			// as mm, e.g. "1.5em" with base 4 gives 6, then 15 at factor 2.5.
			if (lineHeightStr.toLowerCase().endsWith(UNIT_MM)) {
				lineHeight = Float.valueOf(lineHeightStr.substring(0,
						lineHeightStr.length() - 2));
			}
			else if (lineHeightStr.toLowerCase().endsWith(UNIT_EM)) {
				float em = Float.valueOf(lineHeightStr.substring(0,
						lineHeightStr.length() - 2));
				lineHeight = em * mBaseFontSize;
			}
			else {
				lineHeight = Float.valueOf(lineHeightStr);
			}
			currentStyles.add(new LineHeightSpan(lineHeight * mSizeFactor));
		}

		private void handleFontSize(final Map<String, String> cssStyles,
				final List<Object> currentStyles) {
			String fontSizeStr = cssStyles.get(CSS_FONT_SIZE);
			if (fontSizeStr == null) {
				return;
			}
			// The mm suffix is optional; any other suffix makes Float.valueOf throw.
			if (fontSizeStr.toLowerCase().endsWith(UNIT_MM)) {
				fontSizeStr = fontSizeStr.substring(0,
						fontSizeStr.length() - 2);
			}
			currentStyles.add(new FontsizeSpan(Float.valueOf(fontSizeStr)
					* mSizeFactor));
		}

		private void handleFont(final Map<String, String> cssStyles,
				final List<Object> currentStyles) {
			String family = cssStyles.get(CSS_FONT_FAMILY);
			final String fontStyle = cssStyles.get(CSS_FONT_STYLE);
			final String fontWeight = cssStyles.get(CSS_FONT_WEIGHT);

			// Unset properties inherit from the enclosing tag's font.
			final TypefaceSpan prevSpan = mFonts.peek();
			if (family == null) {
				family = prevSpan.getFontFamily();
			}
			final boolean bold;
			if (fontWeight == null) {
				bold = prevSpan.isBold();
			}
			else {
				// Only the exact value "normal" turns bold off; "400" or "bold" both count as
				// bold.
				bold = !fontWeight.equals(CSS_FONT_WEIGHT_NORMAL);
			}
			final boolean italic;
			if (fontStyle == null) {
				italic = prevSpan.isItalic();
			}
			else {
				italic = !fontStyle.equals(CSS_FONT_STYLE_NORMAL);
			}
			// Nothing is added to the styles since the enclosing span already covers this text,
			// but the font is pushed again to keep the stack in step.
			if (bold == prevSpan.isBold() && italic == prevSpan.isItalic()
					&& family.equals(prevSpan.getFontFamily())) {
				// No change
				mFonts.push(prevSpan);
				return;
			}

			try {
				final Typeface typeface = mFontMan.getTypeface(family, bold,
						italic);
				final TypefaceSpan nextSpan = new TypefaceSpan(family, typeface);
				currentStyles.add(nextSpan);
				mFonts.push(nextSpan);
			}
			catch (TommyException e) {
				Log.w(TAG, "Ignore CSS font definition (family: "
						+ family + "; bold: " + bold + "; italic: " + italic
						+ "): " + e.getMessage());
				// An unknown font keeps the inherited one, pushed so the later pop still matches.
				mFonts.push(prevSpan);
			}
			catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		private Map<String, String> getCssStyles(final Attributes attributes) {
			final String stylesStr = attributes.getValue(ATTR_STYLE);
			if (StringUtils.isBlank(stylesStr)) {
				return Collections.emptyMap();
			}
			final Map<String, String> result = new HashMap<>();
			// Keys are trimmed but not lowercased, so property names match the constants
			// case-sensitively.
			String styleStrArray[] = stylesStr.split(";");
			for (String styleStr : styleStrArray) {
				if (styleStr.trim().isEmpty()) {
					continue;
				}
				String cssStyle[] = styleStr.split(":");
				String cssValue = cssStyle[1].trim();
				// Strips one pair of matching quotes, so 'Arial' or "Arial" both become Arial.
				if (cssValue.startsWith("'") && cssValue.endsWith("'")
						|| cssValue.startsWith("\"") && cssValue.endsWith("\"")) {
					cssValue = cssValue.substring(1, cssValue.length() - 1);
				}
				result.put(cssStyle[0].trim(), cssValue);
			}
			return result;
		}

		private void debugUnsupportedAttrs(final Attributes attributes) {
			// Checked at debug level but logged as warnings.
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				for (int i = 0; i < attributes.getLength(); i++) {
					final String attr = attributes.getQName(i);
					if (!ATTR_STYLE.equals(attr)) {
						Log.w(TAG, "Unsupported attribute: " + attr);
					}
				}
			}
		}

		private void debugUnsupportedCssStyles(
				final Map<String, String> cssStyles) {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				final List<String> supportedCssAttrs = Arrays.asList(
						CSS_COLOR, CSS_TEXT_ALIGN, CSS_LINE_HEIGHT,
						CSS_FONT_FAMILY, CSS_FONT_SIZE, CSS_FONT_WEIGHT,
						CSS_FONT_STYLE);
				for (String cssStyle : cssStyles.keySet()) {
					if (!supportedCssAttrs.contains(cssStyle)) {
						Log.w(TAG, "Unsupported CSS style: " + cssStyle);
					}
				}
			}
		}
	}

	/**
	 * Equality and hash come from a token private to each instance, so a list equals only itself
	 * and can serve as a map key while its contents change.
	 */
	static final class StyleList extends LinkedList<Object> {

		private static final long serialVersionUID = -3646432981860740728L;

		private final Object mHashToken = new Object();

		public StyleList() {
		}

		@Override
		public boolean equals(final Object other) {
			if (!(other instanceof StyleList)) {
				return false;
			}
			return ((StyleList) other).mHashToken.equals(mHashToken);
		}

		@Override
		public int hashCode() {
			return mHashToken.hashCode();
		}

	}
}
