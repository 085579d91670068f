/*
 * Parses a free-text message holding four "KEY:value" fields (MCC, MNC, LAC and CID, in any order)
 * into network codes and a list of LAC/CID pairs. The constructor does all the work. It peels
 * fields off the end of the text one at a time, findParam matches each by its key, and isCorrect
 * reports whether all four were found. The LAC and CID values may each hold several
 * space-separated entries, which are paired by position.
 */
package ru.solnovik.easystarttext;

import android.text.TextUtils;

import java.util.ArrayList;

public class CellLocation {
	private static final String LOG_TAG = "EasyStartText+";
	private String MCC;
	private String MNC;
	private ArrayList<LacCid> LacCidList;
	/**
	 * Starts true and is cleared on any parse failure; when false, the code fields and LacCidList
	 * may be unset.
	 */
	private boolean correct = true;
	
	public boolean isCorrect() {
		return correct;
	}

	public CellLocation(String message){
		
		String firstParamCandidate;
		String secondParamCandidate;
		String thirdParamCandidate;
		String fourthParamCandidate;
		
		//подготавливаем исходную строку - убираем пробелы в начале и конце, переводы строк заменяем пробелами
		message = message.trim();
		// Line breaks become spaces, so a message split over several lines parses the same as one
		// on a single line.
		message = message.replace("\n", " ");
		message = message.replace("\r", " ");
		
		//обрезаем 4 параметр
		if(message.lastIndexOf(":") < 3){ correct = false; return; }
		fourthParamCandidate = message.substring(message.lastIndexOf(":")-3);
		message = message.replace(fourthParamCandidate, "");
		fourthParamCandidate = fourthParamCandidate.trim();
		
		//обрезаем 3 параметр
		if(message.lastIndexOf(":") < 3){ correct = false; return; }
		thirdParamCandidate = message.substring(message.lastIndexOf(":")-3);
		message = message.replace(thirdParamCandidate, "");
		thirdParamCandidate = thirdParamCandidate.trim();
		
		//обрезаем 2 параметр
		if(message.lastIndexOf(":") < 3){ correct = false; return; }
		secondParamCandidate = message.substring(message.lastIndexOf(":")-3);
		message = message.replace(secondParamCandidate, "");
		secondParamCandidate = secondParamCandidate.trim();
		
		//обрезаем 1 параметр
		if(message.lastIndexOf(":") < 3){ correct = false; return; }
		// Nothing is removed after this cut because no further field is taken from the text.
		firstParamCandidate = message.substring(message.lastIndexOf(":")-3);
		firstParamCandidate = firstParamCandidate.trim();
		
		//ищем значения параметров по их ключам
		MCC = findParam(firstParamCandidate, secondParamCandidate, thirdParamCandidate, fourthParamCandidate, "MCC");
		MNC = findParam(firstParamCandidate, secondParamCandidate, thirdParamCandidate, fourthParamCandidate, "MNC");
		String lacString = findParam(firstParamCandidate, secondParamCandidate, thirdParamCandidate, fourthParamCandidate, "LAC");
		String cidString = findParam(firstParamCandidate, secondParamCandidate, thirdParamCandidate, fourthParamCandidate, "CID");
		
		// A key that was not found makes findParam return null, so every key must be present with
		// a non-empty value.
		if(TextUtils.isEmpty(MCC) || TextUtils.isEmpty(MNC) || TextUtils.isEmpty(lacString) || TextUtils.isEmpty(cidString)){
			correct = false;
		}
		else{
			LacCidList = new ArrayList<LacCid>();
			String [] lacs = lacString.split(" ");
			String [] cids = cidString.split(" ");
			
			// Pairs are made by index and stop at the shorter list. "LAC:1 2 CID:3 4" gives (1,3)
			// and (2,4), while a LAC with no matching CID is dropped.
			for(int i = 0 , j = 0;  i < lacs.length && j < cids.length; i++, j++){
				LacCidList.add(new LacCid(lacs[i], cids[j]));
			}						
		}			
	}
	
	/**
	 * Returns the value of the first candidate whose upper-cased text starts with key, so keys
	 * match in any case. substring(4) skips the key and its colon, so "lac:1234" gives "1234".
	 */
	private String findParam(String firstParamCandidate, String secondParamCandidate,
			String thirdParamCandidate, String fourthParamCandidate, String key) {
		if(firstParamCandidate.toUpperCase().startsWith(key)){
			return firstParamCandidate.substring(4).trim();
		}
		if(secondParamCandidate.toUpperCase().startsWith(key)){
			return secondParamCandidate.substring(4).trim();
		}
		if(thirdParamCandidate.toUpperCase().startsWith(key)){
			return thirdParamCandidate.substring(4).trim();
		}
		if(fourthParamCandidate.toUpperCase().startsWith(key)){
			return fourthParamCandidate.substring(4).trim();
		}
		return null;
	}

	public String getMCC() {
		return MCC;
	}

	public String getMNC() {
		return MNC;
	}

	/**
	 * LacCidList is built only after a successful parse, so these accessors and size need
	 * isCorrect() to be true; num runs from 0 to size() - 1.
	 */
	public String getLAC(int num) {
		return LacCidList.get(num).getLac();
	}

	public String getCID(int num) {
		return LacCidList.get(num).getCid();
	}

	public int size() {
		return LacCidList.size();
	}	
}
