/*
 * Tests for XMLable's behaviour. They parse strings and streams into trees of elements, attributes
 * and text, build and print trees, and reject malformed input. They also check trees against an
 * XMLableStructure schema, then store a tree in database tables and read it back. Most inputs
 * derive from the shared receipt document, and each database test opens its own named in-memory H2
 * database, so the two share no rows.
 */
package JavaAPI.xmlable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

public class XMLableTest {
	/**
	 * Kept separate so tests can delete it or append a second copy, giving a receipt with zero or
	 * four items.
	 */
	private static final String ITEMS = "  <item>\n    <name>Tea</name>\n    <qty>2</qty>\n  </item>\n"
			+ "  <item>\n    <name>Cake</name>\n    <qty>1</qty>\n  </item>\n";
	/**
	 * Written in the same two-space indented form that toString prints, so a parse-then-print
	 * round trip can be compared as plain text.
	 */
	private static final String RECEIPT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<receipt id=\"7\" shop=\"north\">\n  <customer>Ann</customer>\n" + ITEMS + "</receipt>\n";

	/**
	 * Schema for RECEIPT: one receipt with a required numeric id and a word-valued shop, exactly
	 * one word customer, and one to two items of one word name and one digit qty each. The two
	 * strings give the minimum and maximum occurrences, as the messages in
	 * failedValidationSaysWhatBroke show; true marks id as required.
	 */
	private static XMLableStructure receiptStructure() throws Exception {
		XMLableStructure item = new XMLableStructure("item", XMLable.CONTAINER, "1", "2");
		item.add(new XMLableStructure("name", XMLable.CONTAINER, "1", "1", "\\w+"));
		item.add(new XMLableStructure("qty", XMLable.CONTAINER, "1", "1", "\\d+"));
		XMLableStructure receipt = new XMLableStructure("receipt", XMLable.CONTAINER, "1", "1");
		receipt.addAttribute(new XMLableStructure("id", "\\d+", true));
		receipt.addAttribute(new XMLableStructure("shop", "\\w+", false));
		receipt.add(new XMLableStructure("customer", XMLable.CONTAINER, "1", "1", "\\w+"));
		receipt.add(item);
		return receipt;
	}

	@Test
	public void parsesAStringIntoElementsAttributesAndText() throws Exception {
		XMLable receipt = new XMLable(RECEIPT);

		assertEquals("receipt", receipt.getElementName());
		assertEquals("7", receipt.getAttribute("id"));
		assertEquals("north", receipt.getAttribute("shop"));
		assertEquals("Ann", receipt.getField("customer"));
		// getByTagName returns the children in document order, so index 1 is Cake.
		assertEquals(2, receipt.getByTagName("item").size());
		assertEquals("Cake", ((XMLable) receipt.getByTagName("item").get(1)).getField("name"));
		// A missing tag gives null from getByTagName but an empty string from getField.
		assertNull(receipt.getByTagName("total"));
		assertEquals("", receipt.getField("total"));
	}

	@Test
	public void readsAStreamLongerThanOneBuffer() throws Exception {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<receipt>\n");
		// Each item adds about 40 bytes, so the document reaches roughly 4 KB.
		for (int i = 0; i < 100; i++) {
			xml.append("  <item>\n    <name>N").append(i).append("</name>\n  </item>\n");
		}
		xml.append("</receipt>\n");
		XMLable reader = new XMLable(new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8)));

		// The prologue token is skipped and the root start tag is reduced to its name, which
		// readXMLChildren takes as the element whose children it reads.
		String root = XMLable.getTagName(reader.readSkippingPrologueXMLToken());
		XMLable[] items = reader.readXMLChildren(root);

		assertEquals("receipt", root);
		assertEquals(100, items.length);
		assertEquals("N99", items[99].getField("name"));
	}

	@Test
	public void buildsAndPrintsATree() throws Exception {
		XMLable receipt = new XMLable("receipt", XMLable.CONTAINER);
		receipt.addChild(XMLable.makeSimpleElement("customer", "Bob"));
		Map<String, String> attributes = new LinkedHashMap<>();
		attributes.put("code", "x1");
		attributes.put("kind", "gift");
		// LinkedHashMap keeps insertion order, so the attributes print as code then kind; EMPTY
		// prints the element self-closed.
		receipt.addChild(new XMLable("flag", attributes, XMLable.EMPTY));
		String expected = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<receipt>\n  <customer>Bob</customer>\n"
				+ "  <flag code=\"x1\" kind=\"gift\"/>\n</receipt>\n";

		// toString and doXml must give the same text, declaration and indentation included.
		assertEquals(expected, receipt.toString());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		receipt.doXml(out);
		assertEquals(expected, out.toString("UTF-8"));
		// Parsing RECEIPT and printing it yields identical text, attribute order included.
		assertEquals(RECEIPT, new XMLable(RECEIPT).toString());
	}

	@Test
	public void tokenizerTellsTagsFromText() throws Exception {
		// getTagName allows leading white space, attributes, end tags and self-closing tags, and
		// returns null for text.
		assertEquals("a", XMLable.getTagName(" <a x=\"1\">\n"));
		assertEquals("a", XMLable.getTagName("</a>"));
		assertEquals("a", XMLable.getTagName("<a x=\"1\"/>"));
		assertNull(XMLable.getTagName("a text"));

		XMLable mixed = new XMLable("<r><a x=\"1\"/> two words <b>t</b></r>");
		// The self-closed a becomes an EMPTY child; the text and b follow as children 1 and 2.
		assertEquals(XMLable.EMPTY, mixed.getChild(0).getXMLableType());
		assertEquals("1", mixed.getChild(0).getAttribute("x"));
		// a tag takes the white space around it, so the text keeps only its trailing blank
		assertEquals("two words ", mixed.getChild(1).getPcData());
		assertEquals("t", mixed.getChild(2).getSimpleElementData());
		// An element with no content gives an empty string, not null.
		assertEquals("", new XMLable("<r></r>").getSimpleElementData());
	}

	@Test
	public void rejectsMalformedDocuments() {
		// Each case pairs malformed input with its exact exception message: a self-closed root,
		// attributes with no space between them, and a repeated attribute name.
		String[][] cases = {
				{ "<r/>", "Bad root element!" },
				{ "<r a=\"1\"b=\"2\">t</r>", "Extra characters(s) found in attributes!" },
				{ "<r a=\"1\" a=\"2\">t</r>", "Duplicate attribute 'a' found" } };
		for (String[] c : cases) {
			try {
				new XMLable(c[0]);
				// fail throws an AssertionError, which is not an Exception, so the catch below
				// does not swallow it.
				fail(c[0]);
			} catch (Exception e) {
				assertEquals(c[1], e.getMessage());
			}
		}
	}

	@Test
	public void validatesAgainstAStructure() throws Exception {
		assertTrue(XMLableStructure.validate(new XMLable(RECEIPT), receiptStructure()));
		// An empty r fits a container structure that declares no children and no pattern.
		assertTrue(XMLableStructure.validate(new XMLable("<r></r>"), new XMLableStructure("r", XMLable.CONTAINER, "1", "1")));
	}

	@Test
	public void failedValidationSaysWhatBroke() throws Exception {
		// Each case changes RECEIPT in one place and expects the message for the one rule broken:
		// a non-digit qty, four items against a maximum of two, none against a minimum of one, a
		// missing id, an undeclared till attribute, an undeclared total element.
		String[][] cases = {
				{ RECEIPT.replace("<qty>2</qty>", "<qty>two</qty>"), "PCDATA 'two' is not valid for element 'qty'" },
				{ RECEIPT.replace("</receipt>", ITEMS + "</receipt>"), "Maximum occurance of 2 for element 'item' violated" },
				{ RECEIPT.replace(ITEMS, ""), "Minimum occurance of 1 for element 'item' not reached" },
				{ RECEIPT.replace(" id=\"7\"", ""), "Element 'receipt' requires attribute 'id'" },
				{ RECEIPT.replace(" shop=", " till=\"2\" shop="), "Element 'receipt' has extra attributes" },
				{ RECEIPT.replace("</receipt>", "  <total>3</total>\n</receipt>"), "Extra element found: total" } };
		for (String[] c : cases) {
			XMLable receipt = new XMLable(c[0]);
			// validate returns false and leaves its reason on the tree, read through
			// getValidationMessage.
			assertFalse(c[1], XMLableStructure.validate(receipt, receiptStructure()));
			assertEquals(c[1], receipt.getValidationMessage());
		}
		// A built customer with no text fails a structure whose pattern calls for PCDATA.
		XMLable customer = new XMLable("customer", XMLable.CONTAINER);
		assertFalse(XMLableStructure.validate(customer, new XMLableStructure("customer", XMLable.CONTAINER, "1", "1", "\\w+")));
		assertEquals("Expected PCDATA in element 'customer'", customer.getValidationMessage());
	}

	@Test
	public void persistsIntoTablesAndReadsBack() throws Exception {
		// DATABASE_TO_LOWER makes H2 keep table and column names in lower case; the named
		// in-memory database lives while this connection stays open.
		Connection con = DriverManager.getConnection("jdbc:h2:mem:xmlable;DATABASE_TO_LOWER=TRUE");
		Statement sql = con.createStatement();
		sql.execute("create table receipt (receipt_id varchar(10), customer varchar(40))");
		sql.execute("create table item (receipt_id varchar(10), item_id varchar(10), name varchar(40), qty varchar(10))");
		Map<String, String> ids = new HashMap<>();
		ids.put("receipt_id", "7");
		// The first key map supplies receipt_id 7, which every stored row is expected to carry.
		Vector<Map<String, String>> keys = new Vector<>();
		keys.add(new HashMap<>(ids));

		assertTrue(new XMLable(RECEIPT).persist(con, keys));

		ResultSet rows = sql.executeQuery("select receipt_id, item_id, name, qty from item order by item_id");
		StringBuilder items = new StringBuilder();
		while (rows.next()) {
			items.append(rows.getString(1)).append(',').append(rows.getString(2)).append(',')
					.append(rows.getString(3)).append(',').append(rows.getString(4)).append(';');
		}
		// Each item row gets the caller's receipt_id 7 and an item_id numbered 1 and 2 in document
		// order.
		assertEquals("7,1,Tea,2;7,2,Cake,1;", items.toString());
		// Attributes are not stored, so the document read back is RECEIPT without id and shop.
		assertEquals(RECEIPT.replace(" id=\"7\" shop=\"north\"", ""),
				XMLable.unPersist(con, receiptStructure(), ids).toString());
		con.close();
	}

	@Test
	public void persistsNestedElementsUnderTheCallersKeys() throws Exception {
		Connection con = DriverManager.getConnection("jdbc:h2:mem:nested;DATABASE_TO_LOWER=TRUE");
		Statement sql = con.createStatement();
		sql.execute("create table receipt (receipt_id varchar(10), customer_id varchar(10))");
		sql.execute("create table customer (receipt_id varchar(10), customer_id varchar(10), name varchar(40))");
		sql.execute("create table item (receipt_id varchar(10), customer_id varchar(10), item_id varchar(10), name varchar(40))");
		sql.execute("create table extension (receipt_id varchar(10), customer_id varchar(10), item_id varchar(10),"
				+ " extension_id varchar(10), code varchar(10))");
		Map<String, String> ids = new HashMap<>();
		ids.put("receipt_id", "7");
		Vector<Map<String, String>> keys = new Vector<>();
		keys.add(new HashMap<>(ids));
		// customer_id joins the caller's first key map, so rows below the root carry it too; both
		// item rows counted below have 12.
		keys.get(0).put("customer_id", "12");

		assertTrue(new XMLable("<receipt><customer><name>Ann</name></customer><item><name>Tea</name>"
				+ "<extension><code>A</code></extension></item><item><name>Cake</name></item></receipt>").persist(con, keys));

		ResultSet rows = sql.executeQuery("select count(*) from item where customer_id = '12'");
		rows.next();
		assertEquals(2, rows.getInt(1));
		// A minimum of 0 lets the Cake item, which has no extension, still fit, and * allows any
		// number.
		XMLableStructure extension = new XMLableStructure("extension", XMLable.CONTAINER, "0", "*");
		extension.add(new XMLableStructure("code", XMLable.CONTAINER, "1", "1", "\\w+"));
		XMLableStructure item = new XMLableStructure("item", XMLable.CONTAINER, "1", "*");
		item.add(new XMLableStructure("name", XMLable.CONTAINER, "1", "1", "\\w+"));
		item.add(extension);
		XMLableStructure receipt = new XMLableStructure("receipt", XMLable.CONTAINER, "1", "1");
		receipt.add(item);
		// unPersist takes the structure and the root key map and returns a tree whose second item
		// is Cake.
		XMLable back = XMLable.unPersist(con, receipt, ids);
		assertEquals("Cake", ((XMLable) back.getByTagName("item").get(1)).getField("name"));
		con.close();
	}
}
