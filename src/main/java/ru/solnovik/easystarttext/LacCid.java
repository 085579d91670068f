/*
 * Holds one LAC value and its matching CID, both strings from a parsed message.
 */
package ru.solnovik.easystarttext;

public class LacCid {
    String lac;
    String cid;
    
	public LacCid(String lac, String cid) {
		super();
		this.lac = lac;
		this.cid = cid;
	}
	
	public String getLac(){return lac;}
	
	public String getCid(){return cid;}
}
