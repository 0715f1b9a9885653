// Stand-in for the Alipay SDK's AliPay (billing service). It answers unpaid (user cancelled); only a
// test's own call to setAnswerPaidForTest(true) makes it answer paid.
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay {

	private static volatile boolean answerPaid = false;

	/** For tests only: makes every later pay() answer paid (true) or unpaid (false, the default). */
	public static void setAnswerPaidForTest(boolean paid) {
		answerPaid = paid;
	}

	public AliPay(Activity activity, Handler handler) {
	}

	/**
	 * No payment screen here, unlike the SDK.
	 */
	public String pay(String orderInfo) {
		if (answerPaid) {
			return "resultStatus={9000};memo={};result={" + orderInfo + "}";
		}
		return "resultStatus={6001};memo={用户取消};result={}";
	}
}
