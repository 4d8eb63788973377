package alipay;

import com.jalvedex.Papaya;
import com.jalvedex.cache.AlixPayHelper;
import com.jalvedex.cache.PayChannel;
import com.jalvedex.cache.PayOrder;

/**
 * Payment channel that builds a PayOrder from string arguments and hands its info to AlixPayHelper.
 */
public class AlipayWrapper extends PayChannel {


	@Override
	public void start(String price, String order, String title) {
		// price must parse as a float; a null or non-numeric value throws before any payment
		// starts.
		PayOrder payOrder = new PayOrder(Float.parseFloat(price), order, title);
		
		AlixPayHelper alipayPayer = new AlixPayHelper() ;
		alipayPayer.pay(payOrder.getInfo(), Papaya.getApplicationContext());
	}

}
