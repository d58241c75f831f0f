package com.vallanor.impay.protocol;

import com.vallanor.impay.data.CardInfo;

import java.util.ArrayList;

/**
 * The cards bound to the user as the server lists them: one card a "|"-ended record, its fields
 * "cardIdx,cardId,cardAliasName,cardBalance" apart by commas.
 */
public class CardInfoListResponse {

	private ArrayList<CardInfo> cardList = new ArrayList<CardInfo>();

	public ArrayList<CardInfo> getCardList() {
		return cardList;
	}

	public int getCardCount() {
		return cardList.size();
	}

	/** A null or empty list gives no cards; a record with fewer fields leaves the rest null. */
	public void parserCardInfoList(String resultStr) {
		// Reset before the null check, so null also leaves no cards.
		cardList = new ArrayList<CardInfo>();
		if (resultStr == null) {
			return;
		}
		// split drops trailing empty strings, so the final "|" adds no record; blank records
		// between are skipped below.
		for (String record : resultStr.split("\\|")) {
			if (record.trim().length() == 0) {
				continue;
			}
			// -1 keeps empty fields: "3,,," gives three empty strings, not nulls.
			String[] fields = record.split(",", -1);
			CardInfo card = new CardInfo();
			card.setCardIdx(fields[0]);
			card.setCardId(fields.length > 1 ? fields[1] : null);
			card.setCardAliasName(fields.length > 2 ? fields[2] : null);
			card.setCardBalance(fields.length > 3 ? fields[3] : null);
			cardList.add(card);
		}
	}
}
