/*
 * Screen for requesting a promised payment through the bound SkatService: it asks the service
 * whether a payment is allowed, shows the returned limits and commission, and sends the amount and
 * length the user enters. Replies come back through a CommandCallback stub and are posted to the
 * main looper. There, a PROMISEDPAYMENTALLOWED reply fills the fields and enables the button, and
 * a PROMISEDPAYMENT reply either shows an error or refreshes the balance and closes the screen.
 * The reply handler and the click listener share lengthInHours and the connected flag. The
 * listener is registered while connected and resumed, and is dropped on pause.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.promisedPayment;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.BaseActivity;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.R;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.SkatService;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.CommandCallback;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.SkatServiceApi;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.SkatCommand;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.DebouncedClickListener;

/**
 * The request button stays disabled from sending a command until its reply arrives, so one request
 * is in flight at a time.
 */
public class PromisedPaymentActivity extends BaseActivity{
    private CommandCallback commandListener;

    private PromisedPaymentActivity activity;
    private ServiceConnection skatConnection;
    /**
     * Set in onServiceConnected and cleared on disconnect or destroy; use it only while connected
     * is true.
     */
    SkatServiceApi.SkatServiceBinder skatService;
    /**
     * Guards every use of skatService: true between onServiceConnected and onServiceDisconnected
     * or onDestroy.
     */
    private boolean connected = false;
    /**
     * One reused Toast instance, so a new message replaces the text of the shown one instead of
     * queueing another toast.
     */
    private Toast toast;
    /**
     * Bound to the main looper so reply handling, which arrives through the binder callback,
     * touches views on the UI thread.
     */
    private Handler mainHandler;
    private boolean lengthInHours = false; //признак того, что сервис прислал длину в часах (параметр 7), иначе длина в сутках (параметр 2)


    //слушаем ответы от сервиса
    private void registerForCommands(){
        Log.d("PromisedPaymentActivity", "Регистрируемся на прослушивание команд сервера");
        // Does nothing but log before the first connect; onServiceConnected registers the listener
        // itself once the binding exists.
        if(connected) {
            try {
                skatService.registerCommandListener(commandListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }else{
            Log.d("PromisedPaymentActivity", "Не подключен к сервису скат");
        }
    }
    /**
     * The same error TextView also carries the commission notice, and an empty string clears it.
     */
    private void showError(String msg){
        TextView errorTxt = activity.findViewById(R.id.errorTextView);
        errorTxt.setText(msg);
    }
    private void showToast(String msg){
        toast.setText(msg);
        toast.show();
    }
    private void unregisterFromCommands(){
        Log.d("PromisedPaymentActivity", "Снимаем регистрацию на прослушивание команд сервера");
        // Mirrors registerForCommands: without a connection there is no service to unregister
        // from.
        if(connected) {
            try {
                skatService.unregisterCommandListener(commandListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }else{
            Log.d("PromisedPaymentActivity", "Не подключен к сервису скат");
        }
    }

    @SuppressLint("ShowToast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        // Built once in onCreate; both reply runnables post through it.
        mainHandler = new Handler(activity.getApplicationContext().getMainLooper());
        toast = Toast.makeText(getApplicationContext(), "",Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER,0,0);

        // Only two command names are acted on; any other command sent to the listener is ignored.
        commandListener = new CommandCallback.Stub(){
            @Override
            public void onCommand(SkatCommand cmd) {
                //парсим команду
                if(cmd.is("PROMISEDPAYMENT")){
                    // For PROMISEDPAYMENT, parameter 0 is the status, and on FAIL parameter 1
                    // holds the message shown to the user.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Button requestButton = activity.findViewById(R.id.requestPromisedPaymentButton);
                            // Any reply to a request re-enables the button, so a failed request
                            // can be retried.
                            requestButton.setEnabled(true);
                            Log.d("PromisedPaymentActivity", "Принята команда "+String.valueOf(cmd));
                            // A missing or empty parameter list, or a null status, shows the
                            // generic unknown-error text.
                            if(cmd.getParams()==null || cmd.getParams().size()==0){
                                String error = getString(R.string.promised_payment_error_unknown);
                                activity.showError(error);
                                return;
                            }
                            String allowed = cmd.getParams().get(0);
                            if(allowed==null){
                                String error = getString(R.string.promised_payment_error_unknown);
                                activity.showError(error);
                                return;
                            }
                            // Statuses other than FAIL and OK leave the screen as is, apart from
                            // the re-enabled button.
                            if("FAIL".equals(allowed)){
                                String error = cmd.getParams().get(1);
                                activity.showError(error);
                            }
                            if("OK".equals(allowed)){
                                //показываем сообщение, обновляем баланс, закрываем активити
                                String msg = getString(R.string.promised_payment_success);
                                activity.showToast(msg);
                                try {
                                    // After a successful payment a balance request is sent; a
                                    // failure there is only logged and does not stop the screen
                                    // from closing.
                                    skatService.sendCommand("$BLNC");
                                } catch (Exception e) {
                                    Log.d("PromisedPaymentActivity", "Не удалось обновить баланс: "+e.getLocalizedMessage());
                                }
                                // Closing the screen leads to onDestroy, which unregisters the
                                // listener and unbinds.
                                activity.finish();
                            }
                        }
                    });
                }
                // Reply to $PROMISEDPAYMENTALLOWED. On OK the parameters are: 1 max amount, 2 max
                // length in days, 3 commission flag, 4 commission amount, 5 percent flag, 6
                // per-day flag, and 7 max length in hours when present.
                if(cmd.is("PROMISEDPAYMENTALLOWED")){
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Button requestButton = activity.findViewById(R.id.requestPromisedPaymentButton);
                            Log.d("PromisedPaymentActivity", "Принята команда "+String.valueOf(cmd));
                            if(cmd.getParams()==null || cmd.getParams().size()==0){
                                String error = getString(R.string.promised_payment_error_unknown);
                                activity.showError(error);
                                return;
                            }
                            String allowed = cmd.getParams().get(0);
                            if(allowed==null){
                                String error = getString(R.string.promised_payment_error_unknown);
                                activity.showError(error);
                                return;
                            }
                            // On FAIL the button stays disabled, so the user cannot request a
                            // payment that the service has refused.
                            if("FAIL".equals(allowed)){
                                String error = cmd.getParams().get(1);
                                activity.showError(error);
                                //не получилось, не даём повторно нажать на кнопку
                                requestButton.setEnabled(false);
                            }
                            if("OK".equals(allowed)){
                                //читаем параметры, заполняем поля данными, активируем кнопку
                                Double maxAmount = Double.valueOf(cmd.getParams().get(1));
                                Double maxLength = Double.valueOf(cmd.getParams().get(2));
                                boolean excessCommissionPresent; //true - избыточную комиссию надо показать пользователю
                                // A list of more than 7 entries, that is one that includes index
                                // 7, switches the screen to hours. For example, 8 parameters
                                // select hours and 7 parameters select days.
                                if(cmd.getParams().size()>7){
                                    lengthInHours = true;
                                }else{
                                    lengthInHours=false;
                                }
                                TextView lengthText = activity.findViewById(R.id.lengthTextView);
                                if(lengthInHours){
                                    // In hour mode the hour limit from index 7 replaces the day
                                    // limit for both the label and the prefilled length.
                                    maxLength = Double.valueOf(cmd.getParams().get(7));
                                    lengthText.setText(R.string.promised_payment_length_hours);
                                }else{
                                    lengthText.setText(R.string.promised_payment_length);
                                }
                                TextView amountTxt = activity.findViewById(R.id.amountMaxTextView);
                                amountTxt.setText(String.format(Locale.ENGLISH, activity.getString(R.string.promised_payment_amountMax), maxAmount));
                                EditText amountEt = activity.findViewById(R.id.amountEditText);
                                // Locale.ENGLISH keeps a dot as the decimal separator, so the
                                // click handler can read the prefilled text back with
                                // Double.valueOf.
                                amountEt.setText(String.format(Locale.ENGLISH, "%.2f", maxAmount));
                                TextView lengthTxt = activity.findViewById(R.id.lengthMaxTextView);
                                lengthTxt.setText(String.format(Locale.ENGLISH, activity.getString(R.string.promised_payment_lengthMax), maxLength));
                                EditText lengthEt = activity.findViewById(R.id.lengthEditText);
                                lengthEt.setText(String.format(Locale.ENGLISH, "%.2f", maxLength));
                                //обработка избыточной комиссии
                                excessCommissionPresent = cmd.getParams().size()>6 && "True".equals(cmd.getParams().get(3));
                                if (excessCommissionPresent) {
                                    // Reached only when the list has at least 7 entries and index
                                    // 3 is exactly "True"; the flags at 5 and 6 are also compared
                                    // with "True".
                                    Double excessCommissionAmount = Double.valueOf(cmd.getParams().get(4));
                                    boolean excessCommissionInPercent = "True".equals(cmd.getParams().get(5));
                                    boolean excessCommissionEveryDay = "True".equals(cmd.getParams().get(6));
                                    // The commission amount, an optional percent sign and an
                                    // optional per-day suffix fill the resource format; for
                                    // example, 2.5 with both flags set gives the amount followed
                                    // by "%" and the per-day text.
                                    String commissionTxt = String.format(activity.getString(R.string.promised_payment_commission_amount), excessCommissionAmount, excessCommissionInPercent ? "%" : "", excessCommissionEveryDay ? activity.getString(R.string.promised_payment_commission_per_day) : "");
                                    activity.showError(commissionTxt);
                                }else{
                                    // Without a commission, any earlier error or notice is
                                    // cleared.
                                    activity.showError("");
                                }
                                //активируем кнопку запроса
                                requestButton.setEnabled(true);
                            }
                        }
                    });
                }
            }
        };

        setContentView(R.layout.activity_promised_payment);

        final Intent serviceIntent = new Intent(this, SkatService.class);
        // BIND_AUTO_CREATE starts the service if needed; the connection object is kept so that
        // onDestroy can unbind it.
        bindService(serviceIntent, skatConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d("PromisedPaymentActivity", "Подключен к сервису скат");
                PromisedPaymentActivity.this.skatService = (SkatServiceApi.SkatServiceBinder) service;
                connected = true;

                // Unregistering first keeps the same listener from being registered twice for this
                // connection.
                activity.unregisterFromCommands();
                activity.registerForCommands();
                final Button requestButton = findViewById(R.id.requestPromisedPaymentButton);
                // Clicks go through DebouncedClickListener with 5000L and then delegate to
                // requestClickListener, which does the work.
                requestButton.setOnClickListener(new DebouncedClickListener(5000L) {
                    @Override
                    public boolean onDebouncedClick(View v) {
                        requestClickListener.onClick(v);
                        return true;
                    }
                });
                //получаем параметры возможности получить обещанный платеж
                try {
                    // The button stays disabled until the PROMISEDPAYMENTALLOWED reply enables it;
                    // if sending fails, the error is shown and the button keeps its previous
                    // state.
                    skatService.sendCommand("$PROMISEDPAYMENTALLOWED");
                    //обещанный платеж при каждом открытии запрашиваем заново
                    requestButton.setEnabled(false);
                } catch (RemoteException e) {
                    String error = String.format(getString(R.string.promised_payment_error), e.getLocalizedMessage());
                    activity.showError(error);
                }
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d("PromisedPaymentActivity", "Отключен от сервиса скат");
                // A service drop leaves the listener registered on the lost binder; the flag makes
                // later clicks report a connection error instead.
                PromisedPaymentActivity.this.skatService = null;
                connected = false;
                String error = getString(R.string.promised_payment_error_skat_connection);
                activity.showError(error);
            }
        }, Context.BIND_AUTO_CREATE);


    }

    protected View.OnClickListener requestClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d("PromisedPaymentActivity", "Кнопка запроса");
            Button requestButton = findViewById(R.id.requestPromisedPaymentButton);
            // Clears the previous error or commission notice before the new attempt.
            activity.showError("");
            // Input is checked in order: connection, then amount, then length. The first failure
            // shows its message and sends nothing.
            if(!connected){
                String error = getString(R.string.promised_payment_error_skat_connection);
                activity.showError(error);
                return;
            }
            EditText amountText = findViewById(R.id.amountEditText);
            Double amount;
            try {
                // Any text that Double.valueOf cannot parse, including an empty field, is reported
                // as an invalid amount.
                amount = Double.valueOf(amountText.getText().toString());
            }catch (Exception ex) {
                String error = getString(R.string.promised_payment_invalid_amount);
                activity.showError(error);
                return;
            }
            EditText lengthText = findViewById(R.id.lengthEditText);
            Double length;
            try {
                length = Double.valueOf(lengthText.getText().toString());
            }catch (Exception ex) {
                String error = getString(R.string.promised_payment_invalid_length);
                activity.showError(error);
                return;
            }
            //длина всегда передаётся в сутках; если она введена в часах, часы передаются дополнительно
            //в формате "$PROMISEDPAYMENT;150.00;1.5000"
            try {
                // Days mode sends the length as entered; for example, amount 150 and length 1.5
                // give "$PROMISEDPAYMENT;150.00;1.5000".
                if(!lengthInHours){
                    skatService.sendCommand(String.format(Locale.US,"$PROMISEDPAYMENT;%.2f;%.4f", amount, length));
                }else{
                    // In hours mode the days value is derived from the hours, with the hours
                    // appended. For example, amount 150 and 36 hours give
                    // "$PROMISEDPAYMENT;150.00;1.5000;36.00".
                    skatService.sendCommand(String.format(Locale.US,"$PROMISEDPAYMENT;%.2f;%.4f;%.2f", amount, length/24, length));
                }
                // Disabled after a successful send; the PROMISEDPAYMENT reply re-enables it.
                requestButton.setEnabled(false);
            } catch (RemoteException e) {
                activity.showError(String.format(getString(R.string.promised_payment_error), e.getLocalizedMessage()));
            }
        }
    };

    @Override
    protected void onDestroy(){
        // The listener is unregistered only while connected; the binding is released in any case, also
        // before the first connect and after onServiceDisconnected.
        if(connected) {
            activity.unregisterFromCommands();
            skatService = null;
            connected = false;
        }
        unbindService(skatConnection);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.d("PromisedPaymentActivity", "Установка активити на паузу");
        // While paused, replies are not delivered to this screen; onResume asks again for fresh
        // parameters.
        unregisterFromCommands();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume the binding is usually not yet connected, so this is a no-op and
        // onServiceConnected does the registering and the first request.
        activity.registerForCommands();
        // On later resumes the allowance is requested again and the button waits for the reply,
        // since the values shown may be stale.
        if(connected) {
            try {
                Button requestButton = findViewById(R.id.requestPromisedPaymentButton);
                skatService.sendCommand("$PROMISEDPAYMENTALLOWED");
                //обещанный платеж при каждом открытии запрашиваем заново
                requestButton.setEnabled(false);
            } catch (RemoteException e) {
                String error = String.format(getString(R.string.promised_payment_error), e.getLocalizedMessage());
                activity.showError(error);
            }
        }
        Log.d("PromisedPaymentActivity", "Восстановление активити из паузы");
    }
}
