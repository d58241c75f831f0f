package com.newland.mtype.module.common.emv;

/**
 * Stand-in for the Newland reader library (mtype): the steps of a chip transaction that the app answers.
 */
public interface EmvControllerListener {
	void onRequestTransferConfirm(EmvTransController controller, EmvTransInfo info) throws Exception;

	void onRequestSelectApplication(EmvTransController controller, EmvTransInfo info) throws Exception;

	void onRequestPinEntry(EmvTransController controller, EmvTransInfo info) throws Exception;

	void onRequestOnline(EmvTransController controller, EmvTransInfo info) throws Exception;

	void onFallback(EmvTransInfo info) throws Exception;

	void onError(EmvTransController controller, Exception e);

	void onEmvFinished(boolean success, EmvTransInfo info) throws Exception;
}
