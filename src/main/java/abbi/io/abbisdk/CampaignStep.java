/*
 * Plain data for one step tile in a campaign flow, extending Alignment. Most fields are fixed by
 * the constructor; only type, active, count, live and highlighted change later through setters.
 * CampaignStepView reads type, live and active to pick the icon and label, and kind to pick the
 * frame color through getColor.
 */
package abbi.io.abbisdk;

import android.graphics.Point;

public class CampaignStep extends Alignment {

	private int type;
	
	private int count;

	private String label;

	private boolean live;

	private boolean active;

	private Point position;

	/**
	 * Boxed, so it may be null.
	 */
	private Integer groupId;

	private boolean split;

	private int kind;

	private boolean modified;

	private boolean highlighted;

	private String iconKey;

	private boolean locked;

	private boolean showArrow;

	/**
	 * count, live and highlighted start at 0 and false, and the inherited alignment starts null
	 * until set.
	 */
	public CampaignStep(int type, String label, boolean active, boolean split, Point position,	Integer groupId, int kind, boolean modified, String iconKey, boolean locked, boolean showArrow) {
		super();
		this.type = type;
		this.label = label;
		this.active = active;
		this.split = split;
		this.position = position;
		this.groupId = groupId;
		this.kind = kind;
		this.modified = modified;
		this.iconKey = iconKey;
		this.locked = locked;
		this.showArrow = showArrow;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	public int getType() {
		return type;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public void setLive(boolean live) {
		this.live = live;
	}

	public String getLabel() {
		return label;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isSplit() {
		return split;
	}
	public int getCount() {
		return count;
	}

	public Point getPosition() {
		return position;
	}
	
	public boolean isLive() {
		return live;
	}

	public Integer getGroupId() {
		return groupId;
	}
	
	/**
	 * Kind 0 and kind 1 map to fixed colors; any other kind returns null.
	 */
	public String getColor() {
		switch (kind) {
			case 0 : return "#01b768";
			case 1 : return "#c479a0";
			default : return null;
		}
	}

	public boolean isModified() {
		return modified;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	public String getIconKey() {
		return iconKey;
	}

	public int getKind() {
		return kind;
	}

	public boolean isLocked() {
		return locked;
	}

	/**
	 * Types 0, 1 and 6 count as triggers; CampaignStepView shows the modal icon for 0 and 1 and
	 * the native icon for 6.
	 */
	public boolean isTrigger() {
		return type == 6 || type == 0 || type == 1;
	}

	public boolean isShowArrow() {
		return showArrow;
	}
}
