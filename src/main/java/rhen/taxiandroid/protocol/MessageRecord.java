/*
 * A message with index, date text, title and body, stored in a MyHashMap under keys suffixed by
 * the record's position, e.g. "title3" at index 3.
 */
package rhen.taxiandroid.protocol;

public class MessageRecord {
	int idx;
	String msgDate;
	String title;
	String body;

	/**
	 * Missing keys give idx -1 and empty strings.
	 */
	void read(MyHashMap content, int index) {
		idx = content.getInt("idx" + index, -1);
		msgDate = content.getString("msgDate" + index, "");
		title = content.getString("title" + index, "");
		body = content.getString("body" + index, "");
	}

	void write(MyHashMap content, int index) {
		content.putInt("idx" + index, idx);
		content.putString("msgDate" + index, msgDate);
		content.putString("title" + index, title);
		content.putString("body" + index, body);
	}

	public int getIdx() {
		return idx;
	}

	public void setIdx(int idx) {
		this.idx = idx;
	}

	public String getMsgDate() {
		return msgDate;
	}

	public void setMsgDate(String msgDate) {
		this.msgDate = msgDate;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * Joins the body into one line: "\n" becomes a space and "\r" is dropped, so "a\r\nb" becomes
	 * "a b"; body must be non-null.
	 */
	public String getBodyNormalize() {
		return body.replace("\n", " ").replace("\r", "");
	}

}
