/*
 * Holds an alignment string; a second set that pairs "horizontal" with "left" or "right", in
 * either order, stores "left_horizontal" or "right_horizontal", otherwise the newest value wins.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;

public class Alignment {
	private String alignment;

	public String getAlignment() {
		return alignment;
	}

	public void setAlignment(String alignment) {
		if (this.alignment != null){
			ArrayList<String> al = new ArrayList<>();
			al.add(this.alignment);
			al.add(alignment);
			if (al.contains("horizontal") &&  al.contains("left")){
				alignment = "left_horizontal";
			}else if (al.contains("horizontal") &&  al.contains("right")){
				alignment = "right_horizontal";
			}
		}
		this.alignment = alignment;
	}
}
