/*
 * Teaser record parsed from the server, together with local counters: clicks recorded by
 * recordClick and the time it appeared. toXml writes the whole teaser with its body for storage or
 * upload. toCountXml writes only the id and the two counters.
 */
package unnamed;

public final class Teaser {
    public String id;
    public int priority, flags, ttl;
    public int action, highlight;

	public int clickCount;
	public long appearedTime;
    
    public TeaserBody body;

    /**
     * The local attributes are left out while their value is 0.
     */
    public final String toXml() {
    	final StringBuffer sb = new StringBuffer();
    	
        // <teaser id="" ttl="">body</teaser>
        sb.append("<teaser ");
        // The id is XML-escaped, while ttl is a number and is written as it is.
        sb.append("id=\"" + XmlParsers.escape(this.id) + "\" ");
        sb.append("ttl=\"" + this.ttl + "\" ");
        
		// When appearedTime is 0 the attribute is left out, and when clickCount is 3 it writes
		// LOCAL_click_count="3".
		if (this.appearedTime != 0) {
			sb.append("LOCAL_teaser_appeared=\"" +
				Long.toString(this.appearedTime) + "\" ");
		}
		
		if (this.clickCount != 0) {
			sb.append("LOCAL_click_count=\"" +
				Integer.toString(this.clickCount) + "\" ");
		}
		
        sb.append(">" );

        if (this.body != null) {
        	// A null body gives an empty element.
        	sb.append(body.toXml());
        }

        sb.append("</teaser>");
        
        // Every serialization is written to the error log.
        ErrorLog.log("Teaser: " + sb.toString());
        
        return sb.toString();
    }
    
    public final String toCountXml() {
		// <teaser id=\"\" count=\"\" appeared=\"\"></teaser>
		
		final StringBuffer sb = new StringBuffer();
		
		sb.append("<teaser ");
		sb.append("id=\"" + XmlParsers.escape(this.id) + "\" ");
		// Unlike toXml, both counters are always written here, even when they are 0.
		sb.append("count=\"" + this.clickCount + "\" ");
		sb.append("appeared=\"" + this.appearedTime + "\" ");
		sb.append(">" );
		sb.append("</teaser>");
		
		return sb.toString();
    }
    
    public final void recordClick() {
    	this.clickCount++;
    }
}
