/*
 * Shows a list of tariffs that the user can pick from, and hands the picked Rate to the parent
 * fragment. showRateChooser gathers the options from the service, adds the current order's
 * selectable rate if it is missing, then attaches the fragment with the list as a parcelable
 * argument. onCreate fills an ArrayAdapter from that argument, and onCreateView binds the adapter
 * to the list. A click passes the item to a parent that implements RateChooseListener and then
 * dismisses.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.foreground.authorized;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.R;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.foreground.AuthorizedBaseFragment;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Rate;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.service.SkatServiceBinder2;

/**
 * Фрагмент, позволяющий выбрать тариф из списка.
 */
public class RateChooseDialogFragment extends AuthorizedBaseFragment implements AdapterView.OnItemClickListener {
    /** Адаптер списка */
    ArrayAdapter adapter;
    /** Доступные тарифы */
    ArrayList rates;

    /**
     * Показывает окошко выбора тарифа
     * @param fragment  Фрагмент, который показывает диалог
     * @param skatServiceBinder   интерфейс для взаимодействия с сервисом
     */
    public static void showRateChooser(Fragment fragment,
                                       SkatServiceBinder2 skatServiceBinder) {
        RateChooseDialogFragment rateChooseDialogFragment;

        ArrayList rates = null;

        try {
            // If this call fails, the user gets the taximeter toast and nothing is shown; the
            // current order's rate is not used as a fallback.
            rates = (ArrayList) skatServiceBinder.getRates();
        } catch (RemoteException e) {
            e.printStackTrace();
            Toast.makeText(fragment.getContext(), R.string.there_is_no_rates_for_taximeter, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // Тариф текущего заказа тоже добавляется в список
            Order currentOrder = skatServiceBinder.getCurrentOrder();
            if (currentOrder != null) {
                Rate rate = currentOrder.getRate();
                if (rate != null && rate.isSelectable()) {
                    // A null list from the service is replaced with an empty one, so the current
                    // order's rate can still be offered on its own.
                    if (rates == null) {
                        rates = new ArrayList();
                    }

                    // contains uses equals, so a rate already offered is not added twice. For
                    // example, with [A, B] from the service, a current selectable rate B leaves
                    // [A, B], while C gives [A, B, C].
                    if (!rates.contains(rate.getSelectableRate())) {
                        rates.add(rate.getSelectableRate());
                    }
                }
            }
        } catch (RemoteException e) {
            // A failure here is ignored, and the chooser shows whatever getRates returned.
            e.printStackTrace();
        }

        // The list can still be empty or null after both steps; then a different toast is shown
        // and no fragment is attached.
        if (rates == null || rates.size() == 0) {
            Toast.makeText(fragment.getContext(), R.string.there_is_no_avialable_rates, Toast.LENGTH_SHORT).show();
            return;
        }

        rateChooseDialogFragment = RateChooseDialogFragment.newInstance(rates);
        FragmentTransaction transaction = fragment.getChildFragmentManager().p();
        transaction.e(rateChooseDialogFragment, "RateChooseDialogFragment");
        transaction.i();
    }

    /** Создает экземпляр фрагмента со списком тарифов */
    public static RateChooseDialogFragment newInstance(ArrayList options) {

        RateChooseDialogFragment fragment = new RateChooseDialogFragment();
        Bundle args = new Bundle();
        // Passing the list through arguments lets the framework restore it when it recreates the
        // fragment.
        args.putParcelableArrayList("rates", options);

        fragment.setArguments(args);
        return fragment;
    }

    /** Обычный инициализатор */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created before the arguments check, so onCreateView always has one. With
        // no arguments the list stays empty and the emptyList view is shown.
        adapter = new ArrayAdapter(requireContext(), R.layout.item_list_string);
        Bundle arguments = getArguments();
        if (arguments == null)
            return;

        rates = arguments.getParcelableArrayList("rates");
        adapter.addAll(rates);
    }

    /** Формирование содержимого фрагмента */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_start_taximeter_dialog, container, false);
        ListView listView = (ListView) contentView.findViewById(R.id.ratesList);
        listView.setEmptyView(contentView.findViewById(R.id.emptyList));
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        return contentView;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Only a parent fragment that implements RateChooseListener receives the choice; dismiss()
        // is called in both cases.
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof RateChooseListener)
            ((RateChooseListener) parentFragment).onRateChosen((Rate) adapter.getItem(position));
        dismiss();
    }

    /** Слушатель выбора тарифа */
    public interface RateChooseListener {
        void onRateChosen(Rate rate);
    }
}
