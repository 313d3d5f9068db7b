/*
 * Plain holder for one playlist row. Its fields match the Playlist table columns that the insert
 * methods in SqLiteQuerys fill.
 */
package net.dorvidor.playlist;

public class Playlist {
	public Integer _id;
	/**
	 * Read through getMId and written to the "Id" column. Being a primitive it defaults to 0 when
	 * unset, while _id stays null.
	 */
	public int Id;
	public String Link;
	public String Title;
	public String Intro;
	public String Genre;
	public String Icon;
	public String PlayTime;
	
	/**
	 * Returns _id, not the Id field; use getMId for the latter.
	 */
	public Integer getId() {
		return _id;
	}
	public void setId(Integer id) {
		_id = id;
	}
	public String getGenre() {
		return Genre;
	}
	public void setGenre(String genre) {
		Genre = genre;
	}
	public int getMId() {
		return Id;
	}
	public void setMId(int mId) {
		Id = mId;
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
	public void setIntro(String intro) {
		Intro = intro;
	}
	public String getIntro() {
		return Intro;
	}
	public String getIcon() {
		return Icon;
	}
	public void setIcon(String icon) {
		Icon = icon;
	}
	public String getPlayTime() {
		return PlayTime;
	}
	public void setPlayTime(String playTime) {
		PlayTime = playTime;
	}
}
