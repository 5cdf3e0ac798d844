/*
 * Describes the expected shape of an XML element tree and checks XMLable document nodes against
 * it. Templates are built through the constructors plus add and addAttribute: containers hold an
 * ordered vector of child templates, while attribute and PCDATA templates hold a compiled Perl5
 * pattern. The static validate checks one document node against its template, first its name, type
 * and attributes through validateNameAndType and validateAttributes. It then walks the document
 * children in order against the template children, enforcing occurrence bounds and recursing into
 * each child. On failure it passes a message to setValidationMessage on the document node and
 * returns false.
 */
package JavaAPI.xmlable;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

// Type codes: 0 = container element, 1 = PCDATA, 2 = empty element,
// 3 = attribute, 47 = any content
public class XMLableStructure 
{
	/**
	 * A single compiler is shared by all instances; SINGLELINE_MASK lets '.' also match line
	 * breaks inside PCDATA and attribute values.
	 */
	private static PatternCompiler compiler = new Perl5Compiler();
	private static int COMPILE_OPTS = Perl5Compiler.SINGLELINE_MASK;
	private Vector attributes;
	private Vector children;
	/**
	 * Name-keyed view of container and empty child templates, kept in insertion order and null
	 * until the first one is added; a later child with the same name replaces the earlier map
	 * entry, while both stay in children.
	 */
	private Map    childrenContainerMap;
	/**
	 * Occurrence bounds are kept as strings; validate parses them, and a maxOccur of "*" means
	 * unbounded.
	 */
	private String maxOccur;
	private String minOccur;
	private boolean required= false;
	/**
	 * Cursor used by getNextChild and rewound by reset.
	 */
	private int index = 0;
	
	private Pattern pattern = null;
	private int   type;
	private String name;
	
	public XMLableStructure()
	{
		// ANY is not CONTAINER, so no children vector is created and add on this node throws.
		this.initStructure("ANY", XMLable.ANY, "1", "1");
	}
	
	// pattern-only (PCDATA)
	public XMLableStructure(String pattern) throws MalformedPatternException
	{
		// Only pattern and type are set; name and bounds stay null, which validate tolerates
		// because it parses bounds only for container and empty templates.
		this.pattern = compiler.compile(pattern, COMPILE_OPTS);
		this.type	 = XMLable.PCDATA;
	}
	
	// non-template
	public XMLableStructure( String name,
							 int    type,
							 String minOccur,
							 String maxOccur)
	{
		this.initStructure(name, type, minOccur, maxOccur);
	}
	
	// pattern-ized structure
	public XMLableStructure( String name,
							 int    type,
							 String minOccur,
							 String maxOccur,
							 String childrenPattern) 
			throws MalformedPatternException,XMLableException
	{
		this.initStructure(name, type, minOccur, maxOccur);
		// The single child is a PCDATA template, so the element's text must match childrenPattern,
		// and isSimple reports true for this structure.
		this.add(new XMLableStructure(childrenPattern));
	}
	
	// attribute
	public XMLableStructure( String  name,
							 String  pattern,
							 boolean required) throws MalformedPatternException
	{
		this.name		 = name;
		this.required    = required;
		this.pattern     = compiler.compile(pattern, COMPILE_OPTS);
		this.type	     = XMLable.ATTRIBUTE;
	}
	
	/**
	 * Returns null at the end so the walk in validate can stop on a null template child.
	 */
	static public XMLableStructure nextChild(Iterator iter)
	{
		return (iter.hasNext() ? (XMLableStructure) iter.next() : null);
	}
	
	private void initStructure( String name,
					    	    int type,
					    	    String minOccur,
					    	    String maxOccur)
	{
		this.name    = name;
		// Only containers get a children vector; add throws for every other type.
		if (type == XMLable.CONTAINER)
		    this.children = new Vector();
		this.type    = type;
		this.minOccur = minOccur;
		this.maxOccur = maxOccur;
	}
	
	static public boolean validate(XMLable table, XMLableStructure 
			struct_template)
	throws XMLableException
	{
		int                    numChildren;
		XMLable[]              children;
		XMLableStructure       currentChild;
		Iterator               templateChildIter;
		boolean                error = false,
							   gotOne;
		int                    minOccurance=-1,
		                       maxOccurance=-1;
		
		// Name, type and attributes are checked first, and any failure has already set its message
		// on table.
		if   (XMLableStructure.validateNameAndType(table, struct_template) == false)
			  return false;
		      
		if   (struct_template.getType() == XMLable.PCDATA)
		{
			 boolean result = struct_template.validatePcData(table.pcdata);
			 if   (result == false)
			 {
				 String parentName = "";
				 XMLable parent = table.getParent();
				 // For text 'abc' under an element named qty the message reads "PCDATA 'abc' is
				 // not valid for element 'qty'".
				 if (parent != null) parentName = new String(" for element '" + parent.getElementName()+"'");
				 String errorMsg   = 
					 "PCDATA '" + table.pcdata + "' is not valid" +
					 parentName;
				 table.setValidationMessage(errorMsg);
			 }
			 return result;
		}
		else  if (struct_template.getType() == XMLable.EMPTY)
     	{
			return true;
		}
		
		table.getElementName();
		children = table.getChildren();
		numChildren = children.length;
		
		// simply check for existence and position of elements
		templateChildIter = struct_template.getChildrenStructures();
		currentChild = nextChild(templateChildIter);
		
		// A first template child of type 47 accepts any content without looking at the document
		// children. A template without children skips the walk below.
		if   (currentChild != null && currentChild.getType() == XMLable.ANY)
		     return true;
		
		// i indexes document children and moves only on a match; numFound counts matches for the
		// current template child and is cleared whenever the template cursor advances.
		int i=0, numFound=0;
		// The bound is <= rather than <, so one extra pass with no document child left lets each
		// remaining template child be checked against its minimum.
		while (currentChild != null && i <= numChildren)
		{
			// determine if current (element) name matches template
			gotOne = false;
			if   (i<numChildren)
			{
				// Rewinds the template's getNextChild cursor before it is used for another
				// document child.
				currentChild.reset();
				gotOne = XMLableStructure.validate(children[i], currentChild);
			}
			
			if   (currentChild.getType() == XMLable.CONTAINER || 
				  currentChild.getType() == XMLable.EMPTY)
			{
			  // Calculate occurance criteria
			  minOccurance = Integer.parseInt(currentChild.getMinOccur());
			  String temp = currentChild.getMaxOccur();
			  // "*" becomes -1, which the maximum check below treats as unbounded; any other
			  // non-numeric text makes parseInt throw NumberFormatException.
			  maxOccurance = (temp.equals("*"))? -1: Integer.parseInt(temp);
			}
			else
			{
			  // Other template types have no bounds, and -1 makes the minimum check below pass for
			  // them.
			  minOccurance = -1;
			  maxOccurance = -1;
			}
			
			if   (gotOne == false)
                 // check for optional modifiers
			{
			     // A PCDATA template is mandatory: if it is unmatched, validation fails at once,
			     // using the child's own message when a child exists.
			     if   (currentChild.getType() == XMLable.PCDATA)
			     {
			    	 String msg = (i < numChildren) ? children[i].getValidationMessage() :
			    	              "Expected PCDATA in element '" + table.getElementName() + "'";
			    	 table.setValidationMessage(msg);
			    	 return false;
			     }
			     // check minOccurance vs. numFound
			     if   (numFound < minOccurance)
			     {
			    	 // Reached when the current template child stops matching below its minimum,
			    	 // e.g. min "2" with one match gives numFound 1 < 2; the child's message and
			    	 // then the minimum message are both passed to setValidationMessage.
			    	 if   (i < numChildren)
			    	      table.setValidationMessage(children[i].getValidationMessage());
			    	 String errMsg = "Minimum occurance of " + minOccurance + " for " +
			    	                 "element '" + currentChild.getName() + "' not reached";
			    	 table.setValidationMessage(errMsg);
			         return false;
			     }
				 else
				 {
				     // The minimum is met, or the child was optional with zero matches, so the
				     // same document child is retried against the next template child.
				     currentChild = nextChild(templateChildIter);
				     numFound=0;
				 }
			}
			else
			{
				// Bump up count of matching elements
				numFound++;
				i++;
				
				// A PCDATA template consumes exactly one document child before the cursor
				// advances.
				if   (currentChild.getType() == XMLable.PCDATA)
				{
				     currentChild = nextChild(templateChildIter);
				     numFound=0;
				}
				else
				{
				      // While the bound is "*" or not yet reached, the same template child is
				      // tried on the next document child. Example: max "2" and three item
				      // children; matches at i=0 and i=1 raise numFound to 2, so the check below
				      // sees the third item and fails.
				      if (maxOccurance == -1 || numFound != maxOccurance)
						  continue;
					  
					  // Once the maximum is reached, a following element with the same name is an
					  // error; anything else moves on to the next template child.
					  if   (i < numChildren && 
						    XMLable.isElement(children[i]) &&
						    children[i].getElementName().equals
						    (currentChild.getName()))
					  {
					      String errMsg =
							  "Maximum occurance of " + maxOccurance + " for " +
							  "element '" + currentChild.getName() + "' violated";
					      table.setValidationMessage(errMsg);
					      return false;
					  }
					  currentChild = nextChild(templateChildIter);
					  numFound=0;
				}
			}
		} /* for next child */
		
		// The template children ran out before the document children did.
		if   (i<numChildren)
		{
		     // The only leftover tolerated is a single PCDATA child with empty text.
		     if   (children[i].getXMLableType() != XMLable.PCDATA || 
		   	       numChildren != 1 ||
		   	       children[i].pcdata.equals("") != true)
		     {
		    	 table.setValidationMessage(children[i].getValidationMessage());
		    	 // A leftover element does not return at once: error is set, the message below
		    	 // names it, and the final return yields false.
		    	 if   (XMLable.isElement(children[i]))
                      error = true;
		    	 else
		    	 {
		    		 if   (children[i].getXMLableType() == XMLable.PCDATA)
		    		 {
		    			 String msg = "Extra PCDATA found: " + children[i].pcdata;
		    			 table.setValidationMessage(msg);
		    		 }
		    		 else
		    		 {
				          String msg = "'" + table.getElementName()+"' " +
				          			   "has too many children";
				          table.setValidationMessage(msg);
		    		 }
		          return false;
		    	 }
		    	 
		    	 String msg = "Extra element found: " +
		        	          children[i].getElementName();
		          table.setValidationMessage(msg);
		     }
		}
		
		return (error == true) ? false : true;
	}
	
	static public boolean validateAttributes(XMLable 		    table, 
							   				 XMLableStructure 	struct_template)
	throws XMLableException
	{
		Map     attributes = null;
		Iterator templateIter;
		
		// The element's map is copied so matched names can be removed without altering the
		// document; whatever remains at the end counts as extra attributes.
		if (table.getAttributes() != null)
			attributes = new LinkedHashMap(table.getAttributes());
		templateIter = struct_template.getAttributes();
		
		if (attributes != null && templateIter == null)
		{
			String errorMsg = "Element '"+table.getElementName()+"' should not have attributes";
			table.setValidationMessage(errorMsg);
			return false;
		}
		
		// Without document attributes, the outcome depends only on whether any template attribute
		// is required; the loop stops at the first required one.
		if (attributes == null && templateIter != null)
     	{
     		boolean anyRequired = false;
     		while (templateIter.hasNext()  && anyRequired == false)
     		{
     			XMLableStructure templateAttr = (XMLableStructure)templateIter.next();
     			anyRequired |= templateAttr.isRequired();
     		}
     		
     		if (anyRequired)
     		{
     			String errorMsg = "Element '"+table.getElementName()+"' requires attributes";
     			table.setValidationMessage(errorMsg);
     		}
     		return !anyRequired;
     	}
		
		// At this point both sides are present or both are null; with both null the block is
		// skipped and the element passes.
		if (attributes != null || templateIter != null)
		{
			templateIter = struct_template.getAttributes();
			while (templateIter.hasNext())
			{
				XMLableStructure templateAttr = (XMLableStructure)templateIter.next();
				String attrName = templateAttr.getName();
				// A missing optional attribute is skipped; a present one is removed from the copy
				// and its value is matched against the template's pattern.
				String key = (String)attributes.get(attrName);
				if (key == null && templateAttr.isRequired())
				{
					String errorMsg = "Element '"+table.getElementName()+"' requires attribute '"+attrName+"'";
					table.setValidationMessage(errorMsg);
					return false;
				}
				if (key == null && templateAttr.isRequired() == false)
					continue;
				else
					attributes.remove(attrName);
				// attribute exists for this element
				if (templateAttr.validateAttribute(key) == false)
				{
					String errorMsg = "Element '"+table.getElementName()+"', attribute '"+attrName+"=\"" + key + "\"'";
			        table.setValidationMessage(errorMsg+" is not valid");
					return false;
				}
			}
			// check for extra attributes
			if (attributes.size() > 0)
			{
				String errorMsg = "Element '"+table.getElementName()+"' has extra attributes";
		        table.setValidationMessage(errorMsg);
				return false;
			}
		}
		
		return true;
	}
	
	static public boolean validateNameAndType(XMLable table, XMLableStructure struct_template)
	throws XMLableException
	{
		// Any difference in type codes fails; the message depends on which side is PCDATA, and
		// otherwise it assumes a container/empty mismatch.
		int curType = table.getXMLableType();
		int tmpType = struct_template.getType();
		String errorMsg = null;
		
		// check for type compatibility
		if   (curType != tmpType)
		{
             if   (curType == XMLable.PCDATA)
             {
            	  errorMsg = "Expected element '" + struct_template.getName() +
            	  			 "', but got PCDATA '" + table.pcdata + "' instead";
             }
             else
             if   (tmpType == XMLable.PCDATA)
             {
            	  errorMsg = "Expected PCDATA, but got element '" + table.getElementName() + "' instead";
             }
             else
             if   (tmpType == XMLable.EMPTY)
             {
            	  errorMsg = "Expected empty element '" + struct_template.getName() +
            	  			 "', but got container element '" + table.getElementName() + "' instead";
             }
             else
             {
            	  errorMsg = "Expected container element '" + struct_template.getName() +
            	  			 "', but got empty element '" + table.getElementName() + "' instead";
             }
             table.setValidationMessage(errorMsg);
			 return false;
		}
		
		// (type CONTAINER or EMPTYELEMENT)
		// verify names match
		if   (tmpType == XMLable.CONTAINER || tmpType == XMLable.EMPTY)
		{
	     	 // Only container and empty templates reach this point, and the element name must
	     	 // match exactly.
	     	 if (struct_template.getName().equals(table.getElementName()) == false)
	     	 {
			     errorMsg = "Expected element of name '" + struct_template.getName()  +
						    "', but got '" + table.getElementName()+"' instead";
			     table.setValidationMessage(errorMsg);
			     return false;
	     	 }
			 
			 // verify attributes of CONTAINER and EMPTYELEMENT elements
			 boolean passed = validateAttributes(table, struct_template);
			 if   (passed == false) return false;
		}
		else
		     return true;
		
		return true;
	}
	
	public void add(Object child) throws XMLableException
	{
		// Only container structures have a children vector, so adding to any other type throws
		// here.
		if (children == null) throw new XMLableException("This XMLable type cannot have children");
		
		// Container and empty children are also indexed by name; PCDATA and other types go only
		// into the ordered vector.
		if (((XMLableStructure)child).getType() == XMLable.CONTAINER ||
			((XMLableStructure)child).getType() == XMLable.EMPTY )
		{
		   if (this.childrenContainerMap == null) this.childrenContainerMap = new LinkedHashMap();
		   childrenContainerMap.put(((XMLableStructure)child).getName(), child);
		}
		
		children.add(child);
	}
	
	public void addAttribute(XMLableStructure attribute) throws XMLableException
	{
		// Only container and empty structures may carry attribute templates; the vector is created
		// on first use.
		if (this.type != XMLable.CONTAINER && this.type != XMLable.EMPTY)
			throw new XMLableException("XML type "+this.type+" cannot have attributes");
		
		if (attributes == null) attributes = new Vector();
		attributes.add(attribute);
	}
	
	public Object get(int index) { return children.get(index); }
	
	public Iterator getAttributes()
	{
		if (attributes == null) return null;
		return attributes.iterator();
	}
	
	public Map getChildrenContainerMap()
	{
		return childrenContainerMap;
	}
	
	public Iterator getChildrenStructures() { return children.iterator(); }
	
	public String getMaxOccur() { return maxOccur; }
	
	public String getMinOccur() { return minOccur; }
	
	public String getName() { return name; }
	
	/**
	 * Returns the children in order from the cursor and advances it; it returns null when there
	 * are no children or all have been returned.
	 */
	public XMLableStructure getNextChild() 
	{ 
		if (children == null || 
			children.size() == 0 ||
			index >= children.size()) return null;
		return (XMLableStructure)children.get(index++);
	}
	
	/**
	 * Only PCDATA and attribute structures are given a pattern.
	 */
	public String getPattern() { return pattern.getPattern(); }
	
	public int getType() { return type; }
	
	public boolean isRequired() { return required; }
	
	/**
	 * True for a container whose only child template is PCDATA, as built by the pattern-ized
	 * constructor.
	 */
	public boolean isSimple()
	{
		return (this.children != null &&
				this.children.size() == 1 &&
				((XMLableStructure)this.children.get(0)).getType() == XMLable.PCDATA);
	}
	
	public void reset() { index = 0; }
	
	public int size()
	{
		return children.size();
	}
	
	public boolean validateAttribute(String attrValue) throws XMLableException
	{
		// Throws unless this is an attribute template with a pattern; Perl5Matcher.matches
		// requires the whole value to match, not just part of it.
		if (this.type != XMLable.ATTRIBUTE || pattern == null)
		{
			throw new XMLableException("This XMLableStructure is not an ATTRIBUTE");
		}
		
		Perl5Matcher matcher = new Perl5Matcher();
		return matcher.matches(attrValue, pattern);
	}
	
	public boolean validatePcData(String pcdata) throws XMLableException
	{
		// Same contract as validateAttribute, but for PCDATA templates: the entire text must match
		// the pattern.
		if (this.type != XMLable.PCDATA || pattern == null)
		{
			throw new XMLableException("This XMLableStructure is not PCDATA");
		}
		
		Perl5Matcher matcher = new Perl5Matcher();
		return matcher.matches(pcdata, pattern);
	}
}
