/*
 * Binds a list of order-history items to list rows, each showing street, localized status,
 * dispatch time, unit code, fare with currency and, when enabled, a payment-type icon. getView
 * reuses recycled rows through a ViewHolder kept in the view's tag, so child lookups run only when
 * a row is first inflated. Status numbers map to string resources in getLocalizedStatusById, while
 * price format and icon visibility are read from AppSettings on every bind.
 */
package com.solteno.itemadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solteno.AppUserOrderHistoryItem;
import com.solteno.util.AppSettings;
import com.galdavex.netcab.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class HistoryAdapter extends BaseAdapter{

	private Context mContext;
    private LayoutInflater mInflater;

    /**
     * Held by reference, not copied, so the caller's later changes show after the adapter is told
     * to refresh.
     */
    private ArrayList<AppUserOrderHistoryItem> mDataSource;
    /**
     * At least one integer digit and exactly two decimals: 12.5 becomes "12.50", 0.456 becomes
     * "0.46".
     */
    NumberFormat formatter = new DecimalFormat("#0.00");
    /**
     * No decimals, rounding half to even by DecimalFormat's default: 12.5 becomes "12", 13.5
     * becomes "14".
     */
    NumberFormat formatterInteger = new DecimalFormat("#0");

    public HistoryAdapter(Context context, ArrayList<AppUserOrderHistoryItem> items) {
        mContext = context;
        mDataSource = items;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mDataSource.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids move when items are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when no recycled view is offered; its children are cached in
        // the holder and stored as the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_history, null);

            holder = new ViewHolder();
            holder.tvTitle = convertView.findViewById(R.id.lbl_history_title);
            holder.tvStatus = convertView.findViewById(R.id.lbl_history_status);
            holder.tvDateTime = convertView.findViewById(R.id.lbl_history_datetime);
            holder.tvUnitCode = convertView.findViewById(R.id.tvUnitCode);
            holder.tvPrice = convertView.findViewById(R.id.tvPrice);
            holder.ivTargetHistoryPaymentType = convertView.findViewById(R.id.ivTargetHistoryPaymentType);
            convertView.setTag(holder);

        } else {
            // Recycled views came from this method, so their tag is always a ViewHolder.
            holder = (ViewHolder) convertView.getTag();
        }

        AppUserOrderHistoryItem item = (AppUserOrderHistoryItem) getItem(position);
        holder.tvTitle.setText(item.getStreet());
        String statusText = getLocalizedStatusById(item.getStatus());
        holder.tvStatus.setText(statusText);
        // Format date
        String dtStr = new SimpleDateFormat("dd.MM.yyyy  HH:mm", Locale.UK).format(item.getDispatchAt());
        holder.tvDateTime.setText(dtStr);
        holder.tvUnitCode.setText(item.UnitCode);
        // Price with or without decimals, depending on settings
        String priceToDisplay = AppSettings.getTariffPriceNoDecimals() ? "{0} {1}"
                .replace("{0}", formatterInteger.format(item.Fare))
                .replace("{1}", AppSettings.getDefaultCurrency()) : "{0} {1}".replace("{0}", formatter.format(item.Fare)).replace("{1}", AppSettings.getDefaultCurrency());
        // The "{0} {1}" template takes the fare then the default currency; with no-decimals set, a
        // fare of 7.5 shows as "8" plus the currency, otherwise as "7.50".
        holder.tvPrice.setText(priceToDisplay);

        // The icon shows only when payment selection is enabled and the item has a non-empty
        // payment type; otherwise the view is removed from layout.
        if (AppSettings.getEnablePaymentTypeSelection() && item.getPaymentType() != null &&
                item.getPaymentType().length() > 0) {
            if (item.getPaymentType().equals("CASH")) {
                holder.ivTargetHistoryPaymentType.setImageResource(R.drawable.ic_attach_money_black_24dp);
            } else if (item.getPaymentType().equals("CREDIT_CARD")) {
                // Only credit-card payments look at the card type; unknown card types fall back to
                // a generic card icon.
                switch (item.PaymentCardType) {
                    case "VISA":
                        holder.ivTargetHistoryPaymentType.setImageResource(R.drawable.ic_visa_logo);
                        break;
                    case "MASTERCARD":
                        holder.ivTargetHistoryPaymentType.setImageResource(R.drawable.ic_mc_vrt_pos);
                        break;
                    case "MAESTRO":
                        holder.ivTargetHistoryPaymentType.setImageResource(R.drawable.ic_maestro_vrt_pos);
                        break;
                    case "DINA":
                        holder.ivTargetHistoryPaymentType.setImageResource(R.drawable.ic_dina_vct_pos);
                        break;
                    default:
                        holder.ivTargetHistoryPaymentType.setImageResource(R.drawable.ic_credit_card_black_24dp);
                        break;
                }
            } else {
                // Clears any icon left by a recycled row; the view stays visible as empty space
                // for unknown payment types.
                holder.ivTargetHistoryPaymentType.setImageDrawable(null);
            }

            holder.ivTargetHistoryPaymentType.setVisibility(View.VISIBLE);
        } else {
            holder.ivTargetHistoryPaymentType.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Statuses 0 to 8 map to their own string resources; any other value gives an empty label.
     */
    private String getLocalizedStatusById(int id) {
        switch (id) {
            case 0:
                return mContext.getResources().getString(R.string.status_0_str);
            case 1:
                return mContext.getResources().getString(R.string.status_1_str);
            case 2:
                return mContext.getResources().getString(R.string.status_2_str);
            case 3:
                return mContext.getResources().getString(R.string.status_3_str);
            case 4:
                return mContext.getResources().getString(R.string.status_4_str);
            case 5:
                return mContext.getResources().getString(R.string.status_5_str);
            case 6:
                return mContext.getResources().getString(R.string.status_6_str);
            case 7:
                return mContext.getResources().getString(R.string.status_7_str);
            case 8:
                return mContext.getResources().getString(R.string.status_8_str);
        
            default:
                return "";
        }
    }

    /**
     * Caches a row's child views so rebinding skips the lookups.
     */
    private static class ViewHolder {
        TextView tvTitle;
        TextView tvStatus;
        TextView tvDateTime;
        TextView tvUnitCode;
        TextView tvPrice;
        ImageView ivTargetHistoryPaymentType;
    }
}
