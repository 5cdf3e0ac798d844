/*
 * Builds a receipt document from an XML string and checks it against a structure tree of receipt,
 * customer and item nodes, with name and qty under item; the four-argument and five-argument
 * XMLableStructure forms both appear, the latter with a pattern string. It prints the validation
 * result and the document. It then writes the document into two in-memory H2 tables and reads it
 * back. The same structure tree is passed to unPersist, and the ids map supplies receipt_id "7"
 * both for storing and as the lookup key.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import JavaAPI.xmlable.XMLable;
import JavaAPI.xmlable.XMLableStructure;

/** JavaAPI.xmlable's example: parse, validate, print, store in SQL tables and read back. */
public class XmlRoundTrip {
	public static void main(String[] args) throws Exception {
		XMLable receipt = new XMLable("<receipt><customer>Ann</customer>"
				+ "<item><name>Tea</name><qty>2</qty></item><item><name>Cake</name><qty>1</qty></item></receipt>");

		XMLableStructure item = new XMLableStructure("item", XMLable.CONTAINER, "1", "*");
		item.add(new XMLableStructure("name", XMLable.CONTAINER, "1", "1", "\\w+"));
		item.add(new XMLableStructure("qty", XMLable.CONTAINER, "1", "1", "\\d+"));
		XMLableStructure structure = new XMLableStructure("receipt", XMLable.CONTAINER, "1", "1");
		structure.add(new XMLableStructure("customer", XMLable.CONTAINER, "1", "1", "\\w+"));
		structure.add(item);
		System.out.println("valid: " + XMLableStructure.validate(receipt, structure));
		System.out.print(receipt);

		// DATABASE_TO_LOWER keeps H2's unquoted identifiers in lower case, so the table and column
		// names stay equal to the lower-case tag names receipt, item, customer, name and qty.
		Connection con = DriverManager.getConnection("jdbc:h2:mem:shop;DATABASE_TO_LOWER=TRUE");
		con.createStatement().execute("create table receipt (receipt_id varchar(10), customer varchar(40))");
		con.createStatement().execute(
				"create table item (receipt_id varchar(10), item_id varchar(10), name varchar(40), qty varchar(10))");
		Map<String, String> ids = new HashMap<>();
		ids.put("receipt_id", "7");
		Vector<Map<String, String>> keys = new Vector<>();
		// A copy goes into keys, so the map handed to persist is a separate object from ids, which
		// unPersist later uses as the lookup key.
		keys.add(new HashMap<>(ids));
		System.out.println("stored: " + receipt.persist(con, keys));
		System.out.print(XMLable.unPersist(con, structure, ids));
	}
}
