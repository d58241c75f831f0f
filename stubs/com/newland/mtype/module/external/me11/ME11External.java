package com.newland.mtype.module.external.me11;

import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtype.module.common.swiper.SwiperReadModel;

import java.util.concurrent.TimeUnit;

import standin.StandInCard;

/**
 * Stand-in for the Newland reader library (mtype): the ME11 reader's card slot and swiper, reading the card StandInCard describes.
 */
public class ME11External {

	/** Waits for the card; a cancelled read throws InterruptedException. */
	public ME11SwipResult openCardReader(ModuleType[] modules, int timeout, TimeUnit unit, SwiperReadModel[] tracks,
			byte flag, String model, WorkingKey key, byte[] f2048AndAid, byte[] aid, byte[] masterKey) throws Exception {
		ME11SwipResult result = new ME11SwipResult();
		if (!StandInCard.swipe()) {
			if ("cancel".equals(StandInCard.mode())) {
				throw new InterruptedException("cancelled");
			}
			result.rsltType = SwipResultType.TIMEOUT;
			return result;
		}
		result.rsltType = SwipResultType.SUCCESS;
		result.readModels = new ModuleType[] {StandInCard.icc() ? ModuleType.COMMON_ICCARD : ModuleType.COMMON_SWIPER};
		result.ksn = new java.math.BigInteger(StandInCard.ksn("09"), 16).toByteArray();
		result.secondTrackData = StandInCard.track2().getBytes("US-ASCII");
		result.account = new ME11SwipResult.Account(StandInCard.maskedPan());
		result.validDate = StandInCard.expiry();
		return result;
	}
}
