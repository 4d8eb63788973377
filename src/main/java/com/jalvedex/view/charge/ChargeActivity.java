package com.jalvedex.view.charge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvedex.Papaya;
import com.jalvedex.cache.ChargeDialog;
import com.jalvedex.cache.DialogSignal;
import com.jalvedex.cache.NetUtils;
import com.jalvedex.cache.PayChannel;
import com.jalvedex.cache.PaymentRequest;
import com.jalvedex.cache.PurchaseFlow;
import com.jalvedex.cache.RadioGroupController;
import com.jalvedex.cache.ShenZhouFuCallback;
import com.jalvedex.cache.ShenzhoufuRecharge;
import com.jalvedex.cache.SignalListener;
import com.jalvedex.cache.StringUtils;
import com.jalvedex.cache.ThreadUtils;
import com.jalvedex.cache.UrlRequest;
import com.jalvedex.purchase.PPYPayment;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The charge screen of the China region, opened by PurchaseFlow when the balance is short
 * (extras itemname, unit_price, number, balance). The user charges yuan by a prepaid phone card
 * (ShenZhouFu) or, when the game ships alipay.AlipayWrapper, by Alipay; the order is then queried
 * (json_chargestatus) until the server has credited it. Once the balance covers the price, the
 * waiting payment (PurchaseFlow.payment) is made; leaving before that closes it.
 */
public class ChargeActivity extends Activity implements SignalListener, UrlRequest.RequestDelegate {
    /** 1 while a charge's order is being queried. */
    public int status;
    public ChargeDialog progressDialog;

    /**
     * Queries run 5000 ms apart, so 37 queries span about 185 seconds.
     */
    private static final long QUERY_INTERVAL = 5000L;
    /**
     * The order fixes each radio button's tag: 0, 1 and 2.
     */
    private static final String[] CARD_TYPES = { "charge_mobile", "charge_unicom", "charge_telecom" };

    private PPYPayment payment;
    private String itemName;
    private int price;
    private int balance;
    private boolean paymentEnded;
    private String orderId;
    private int queriesLeft;
    private final Handler handler = new Handler();
    private final RadioGroupController cardTypes = new RadioGroupController();
    private EditText amountBox, cardNumberBox, cardPasswordBox;

    /**
     * orderId is read when the query runs, so a new startSpiningQueryTask redirects any query
     * still pending.
     */
    private final Runnable query = new Runnable() {
        @Override
        public void run() {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("id", orderId);
            UrlRequest request = new UrlRequest(NetUtils.createURL(
                    NetUtils.compositeUrl("json_chargestatus", params)), false);
            request.setDelegate(ChargeActivity.this);
            request.start(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.getBooleanExtra("no_title", false)) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        // The payment is read from the static field once, when the screen is created.
        payment = PurchaseFlow.payment;
        itemName = intent.getStringExtra("itemname");
        int number = intent.getIntExtra("number", 1);
        // price is the total: unit_price 30 and number 3 give 90.
        price = intent.getIntExtra("unit_price", 0) * number;
        balance = intent.getIntExtra("balance", 0);
        progressDialog = new ChargeDialog(this);
        progressDialog.registerSignalReceiver(this);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = ThreadUtils.rp(10);
        layout.setPadding(padding, padding, padding, padding);
        addText(layout, Papaya.getString("charge_itemToBuy") + " " + itemName + " x" + number);
        // This shows what is still missing: price 90 with balance 25 shows 65.
        addText(layout, Papaya.getString("charge_needToCharge") + " " + (price - balance) + " "
                + Papaya.getString("charge_unitPPY"));
        amountBox = addInput(layout, Papaya.getString("charge_unitYuan"), InputType.TYPE_CLASS_NUMBER);

        addText(layout, Papaya.getString("charge_card"));
        for (int i = 0; i < CARD_TYPES.length; i++) {
            RadioButton button = new RadioButton(this);
            button.setText(Papaya.getString(CARD_TYPES[i]));
            button.setTag(Integer.valueOf(i));
            // The first card type starts checked, so a type is always chosen.
            button.setChecked(i == 0);
            cardTypes.addRadioButton(button);
            layout.addView(button);
        }
        cardNumberBox = addInput(layout, Papaya.getString("charge_card_number"), InputType.TYPE_CLASS_NUMBER);
        cardPasswordBox = addInput(layout, Papaya.getString("charge_card_password"), InputType.TYPE_CLASS_NUMBER);
        addButton(layout, Papaya.getString("charge_confirmCard"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payByCard();
            }
        });
        // The button is added only when the class exists, because payByAlipay creates that class
        // by name.
        if (StringUtils.existClass("alipay.AlipayWrapper")) {
            addButton(layout, Papaya.getString("charge_confirmOther"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    payByAlipay();
                }
            });
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        setContentView(scrollView);
    }

    private void addText(LinearLayout layout, String text) {
        TextView view = new TextView(this);
        view.setText(text);
        layout.addView(view);
    }

    private EditText addInput(LinearLayout layout, String hint, int inputType) {
        EditText box = new EditText(this);
        box.setHint(hint);
        box.setInputType(inputType);
        layout.addView(box);
        return box;
    }

    private void addButton(LinearLayout layout, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        layout.addView(button);
    }

    /** Yuan to charge; 0 when the box holds no positive number. */
    private int amount() {
        // Text that is not a number gives 0, and negatives are raised to 0, so 0 means the amount
        // must be entered again.
        return Math.max(0, StringUtils.parseInt(amountBox.getText().toString(), 0));
    }

    private void payByCard() {
        String cardNumber = cardNumberBox.getText().toString().trim();
        String cardPassword = cardPasswordBox.getText().toString().trim();
        // A bad amount only focuses the box and shows no toast.
        if (amount() == 0) {
            amountBox.requestFocus();
        } else if (cardNumber.length() == 0) {
            ThreadUtils.showToast(Papaya.getString("charge_leng_card_error"), Toast.LENGTH_SHORT);
        } else if (cardPassword.length() == 0) {
            ThreadUtils.showToast(Papaya.getString("charge_leng_pwd_error"), Toast.LENGTH_SHORT);
        } else {
            // the callback starts the order's query once the card service took the card
            int cardType = cardTypes.getCheckedParam();
            ShenzhoufuRecharge.getInstance().startPay(new ShenZhouFuCallback(this), amount(),
                    cardType, cardType, cardNumber, cardPassword);
        }
    }

    private void payByAlipay() {
        if (amount() == 0) {
            amountBox.requestFocus();
            return;
        }
        // The order id is built here from the user id and the time in ms, so user 42 at time 1234
        // gives 42_1234, and that id is queried.
        String order = Papaya.getSession().getUserID() + "_" + System.currentTimeMillis();
        ((PayChannel) StringUtils.newInstance("alipay.AlipayWrapper")).start(
                String.valueOf(amount()), order, itemName);
        // status 1 marks a query under way; requestFinished sets it back to 0 once the order is
        // credited.
        status = 1;
        progressDialog.setWaitingState("");
        startSpiningQueryTask(37, order);
    }

    /** Queries the order up to times times, QUERY_INTERVAL apart. */
    public void startSpiningQueryTask(int times, String orderId) {
        this.orderId = orderId;
        this.queriesLeft = times;
        // Removing first keeps a single chain of queries, so a second start such as REFRESH does
        // not double the rate.
        handler.removeCallbacks(query);
        // The first query also waits a full interval.
        handler.postDelayed(query, QUERY_INTERVAL);
    }

    /** The server answers {"status": 1 once credited, else 0, "papayas": the balance}. */
    @Override
    public void requestFinished(UrlRequest request) {
        JSONObject reply = NetUtils.parseJsonObject(StringUtils.utf8String(request.getData(), null));
        // A missing or non-positive status counts as not yet credited and uses up one query.
        if (reply.optInt("status", 0) <= 0) {
            queryAgain();
            return;
        }
        status = 0;
        // The server's balance replaces the local one; if the field is missing, the old value is
        // kept.
        balance = reply.optInt("papayas", balance);
        // This is the same test handleSignal applies on CLOSE.
        if (balance >= price) {
            progressDialog.setDoneState();
        } else {
            progressDialog.setSemiDoneState();
        }
    }

    @Override
    public void requestFailed(UrlRequest request, int errorCode) {
        queryAgain();
    }

    private void queryAgain() {
        // Pre-decrement: starting from 37, the 37th unanswered query ends the chain, so at most 37
        // requests go out.
        if (--queriesLeft > 0) {
            handler.postDelayed(query, QUERY_INTERVAL);
        } else {
            // Polling stops here until the user asks for REFRESH.
            progressDialog.setSlowHintState("");
        }
    }

    /**
     * REFRESH queries the order again; CLOSE after a full charge makes the payment and leaves,
     * after a partial one it stays for another charge.
     */
    @Override
    public void handleSignal(DialogSignal signal) {
        if (signal == DialogSignal.REFRESH) {
            progressDialog.setWaitingState("refresh");
            startSpiningQueryTask(37, orderId);
        } else if (signal == DialogSignal.CLOSE && balance >= price) {
            // Set before finish so onDestroy does not report the payment as closed.
            paymentEnded = true;
            if (payment != null) {
                // Without a waiting payment, the screen just returns RESULT_OK.
                new PaymentRequest(payment, null).start(true);
            }
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Pending queries are dropped so none run after the activity is gone.
        handler.removeCallbacks(query);
        // The dialog is dismissed so its window does not outlive the activity.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // isFinishing skips a destroy caused by a configuration change; only a real exit without
        // payment tells the delegate.
        if (isFinishing() && !paymentEnded && payment != null && payment.getDelegate() != null) {
            payment.getDelegate().onPaymentClosed(payment);
        }
        super.onDestroy();
    }
}
