/*
 * Plain holder for one played-track row. SqLiteQuerys.INSERT_PLAYED reads only its video id, title
 * and link.
 */
package net.dorvidor.playlist;

public class Played {
	public Integer _id;
	public String VideoId;
	public String Title;
	public String Link;
	public Integer Active;
	public String Icon;
	
	public Integer getId() {
		return _id;
	}
	public void setId(Integer id) {
		_id = id;
	}
	public String getVideoId() {
		return VideoId;
	}
	/**
	 * This String overload writes VideoId, not _id; only setId(Integer) sets the row id.
	 */
	public void setId(String mId) {
		VideoId = mId;
	}
	public String getTitle() {
		return Title;
	}
	public void setTitle(String title) {
		Title = title;
	}
	public String getLink() {
		return Link;
	}
	public void setLink(String link) {
		Link = link;
	}
	public Integer getActive() {
		return Active;
	}
	public void setActive(Integer isActive) {
		Active = isActive;
	}
	public String getIcon() {
		return Icon;
	}
	public void setIcon(String icon) {
		Icon = icon;
	}
}
