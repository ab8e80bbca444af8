/*
 * Turns one launcher shortcut into an XML element string and counts clicks on it. toXml writes the
 * shortcut's own attributes first, then the media part, a roaming notice, and at most one link
 * child. equals treats two shortcuts as the same when they share a web link or an application
 * target.
 */
package unnamed;

/** A launcher shortcut that can be written out as XML. 
 */
public final class Shortcut extends MediaItem {
		/** position: 0 = up, anything else = down (-1 if unset) */
		public int position = -1;
	
		/** shortcut type:
		 * 
		 *  0 = link_image
		 *  1 = link_image_text
		 *  2 = link_text
		 *  
		 */
		public int type = -1;
		
		/**
		 * Whether the shortcut came from a teaser.
		 */
		public boolean fromTeaser;
		
		/**
		 * Background color
		 */
		public int bgColor = 0xFFFFFF;
		
		/**
		 * Click count.
		 */
		public int clickCount;
		
		/**
		 * Written as LOCAL_flexed; the list canvas draws its cancel mark in mode 2 only on
		 * shortcuts where this is false.
		 */
		public boolean flexed;
		/**
		 * Visibility
		 */
		public boolean visible = true;
		
		/**
		 * Clickable
		 */
		public boolean selectable = false;
		
		/** Application target (may be null)
		 */
		public BaseKey target;
		
		/** 
		 * Link to web page (may be null)
		 */
		public String webHref;
		
		/** Action associated with media.
		 */
		public Link action;
		

		/**
		 * Attributes are appended in a fixed order, and each ends with a space before the closing
		 * "> ". The children follow the same order every time.
		 */
		public final String toXml() {
			StringBuffer sb = new StringBuffer();
			
			sb.append("<shortcut ");
			// A type outside 0 to 2, including the unset -1, writes no type attribute at all.
			switch (this.type) {
				case 0: sb.append("type=\"link_image\" "); break;
				case 1: sb.append("type=\"link_image_text\" "); break;
				case 2: sb.append("type=\"link_text\" "); break;
			}
			
			sb.append("LOCAL_fromteaser=\""+fromTeaser+"\" ");
			// Integer.toHexString drops leading zeros and uses lower case. The default 0xFFFFFF
			// gives "0xffffff", but 0x0000FF gives only "0xff".
			sb.append("bgcolor=\"0x"+Integer.toHexString(bgColor)+"\" ");
			// An unset position of -1 is left out. A value of 0 writes "up", and any other value,
			// such as 1 or 5, writes "down".
			if (position != -1)
				sb.append("position=\"" + ((position == 0) ? "up" : "down") + "\" ");
			// A click count of zero is left out rather than written as "0".
			if (clickCount != 0) 
				sb.append("LOCAL_click_count=\""+Integer.toString(clickCount)+"\" ");
			
			sb.append("LOCAL_flexed=\""+flexed+"\" ");
				
			sb.append("> \n");
			
			// Media content goes between the opening tag and the roaming and link children.
			appendMediaXml(sb);
			
			// The disable attribute is always written. Roaming text, when present, becomes an
			// escaped child; otherwise the element is self-closing.
			if (super.roamingText != null) {
				sb.append("<roamingnotification disable=\""+roamingDisabled+"\"> \n");
				
				sb.append("<"+"roamingtext"+">"+XmlParsers.escape(super.roamingText)+"</"+"roamingtext"+"> \n");
				sb.append("</"+"roamingnotification"+"> \n");
				
			} else {
				sb.append("<roamingnotification disable=\""+roamingDisabled+"\" /> \n");
			}
			
			// A web link wins: when webHref is set, the target is not written even if it is also
			// set.
			if (this.webHref != null) {
				sb.append("<web href=\""+XmlParsers.escape(this.webHref)+"\"/> \n");
			}
			
			else if (this.target != null) {
				// The target must be an ImageKey at runtime, or the cast throws
				// ClassCastException.
				ImageKey imageKey = (ImageKey) this.target;
				
				sb.append("<application> \n");
				sb.append("<midlet ");
				
				sb.append("MIDlet-Vendor=\""+XmlParsers.escape(imageKey.vendor)+"\" ");
				sb.append("MIDlet-Name=\""+XmlParsers.escape(imageKey.name)+"\" ");
				sb.append("MIDlet-X=\""+XmlParsers.escape(imageKey.variant)+"\" ");
				
				if (imageKey.installUrl != null)
					sb.append("substituteURL=\""+XmlParsers.escape(imageKey.installUrl)+"\" ");
				sb.append("/> \n");
				
				sb.append("</application> \n");
			}
			sb.append("</shortcut> \n");
		
			return sb.toString();
		}
		
		public final void countClick() {
			this.clickCount++;
		}
		
		/**
		 * Equal web links decide first. Otherwise, when both targets are set, their ImageKeys
		 * decide, even if the two web links differ. Anything that is not a Shortcut falls back to
		 * the inherited comparison.
		 */
		public final boolean equals(Object o) {
			if (o instanceof Shortcut) {
				Shortcut next = (Shortcut) o;
				
				if ((next.webHref != null) && (this.webHref != null) && (next.webHref.equals(this.webHref)))
					return true;
				
				else if ((next.target != null) && (this.target != null))
					return 	((ImageKey) next.target).equals(((ImageKey) this.target));
		
				else return false;								
				
			}
			
			else return super.equals(o);

		}

}
