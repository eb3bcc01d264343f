package su.zenlebex.client5_Ekonomvoditelskiyterminal.foreground.authorized;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.R;

/**
 * Общий адаптер плитки
 */
abstract class MainMenuGridBaseAdapter extends BaseAdapter {
    /** Контекст */
    protected Context context;
    /** Список элементов */
    protected List<MenuItem> items = null;

    /** Конструктор */
    public MainMenuGridBaseAdapter(Context context) {
        // context is assigned before loadItems runs because the implementations read their strings
        // through it.
        this.context = context;
        // This runs from the constructor, before any subclass field initializers, so loadItems may
        // rely only on context and items.
        this.loadItems();
    }

    /** Фабрика для создания ViewHolder для хранения контроллов элемента плитки
     *
     * @param itemView  экземпляр виджета
     */
    private ItemViewHolder createViewHolder(View itemView) {
        ItemViewHolder holder = new ItemViewHolder();
        holder.titleText = (TextView) itemView.findViewById(R.id.mainMenuGridItemTitleText);
        holder.subtitleText = (TextView) itemView.findViewById(R.id.mainMenuGridItemSubtitleText);
        holder.countText = (TextView) itemView.findViewById(R.id.mainMenuGridItemCountText);
        holder.iconView = (ImageView) itemView.findViewById(R.id.mainMenuGridItemImage);
        return holder;
    }

    @Override
    public int getCount() {
        // items is assigned by loadItems during construction, so it is expected to be non-null
        // here.
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so an id does not stay with an item when the list is
        // rebuilt.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuItem item = (MenuItem) getItem(position);

        View itemView = convertView;
        ItemViewHolder holder = null;

        /// Создаем вьюху, если это не сделано ранее
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = inflater.inflate(R.layout.item_main_menu, parent, false);
            holder = this.createViewHolder(itemView);

            // The holder is stored in the view tag so that recycled views skip the findViewById
            // lookups.
            itemView.setTag(holder);
        } else {
            holder = (ItemViewHolder) itemView.getTag();
        }

        /// Инициализация контролов ячейки
        if (holder != null) {
            /// Текст контрола
            holder.titleText.setText(item.label);
            /// Иконка
            holder.iconView.setImageResource(item.iconRes);
            /// Прячем все лишнее
            holder.countText.setVisibility(View.GONE);
            // A recycled view may still carry a badge, a subtitle or a dimmed icon from another
            // tile. All three are reset here, and subclasses turn them back on after calling
            // super.
            holder.subtitleText.setVisibility(View.GONE);
            holder.iconView.setAlpha(1.0f);
        }

        return itemView;
    }

    /** Устанавливает список элементов плитки */
    protected abstract void loadItems();

    /* Статические хранилища */

    /** Возможные действия на главном экране */
    public static class MenuItem {
        /** Служебное название (для идентификации) */
        public String key;
        /** Отображаемый текст элемента */
        public String label;
        /** Иконка */
        public int iconRes;

        /** Конструктор, присваивающий значения */
        public MenuItem(String key, String label, int iconRes) {
            this.key = key;
            this.label = label;
            this.iconRes = iconRes;
        }
    }

    /** Тег вьюхи со ссылками на контролы, которые могут изменяться */
    static class ItemViewHolder {
        TextView titleText;
        TextView subtitleText;
        TextView countText;
        ImageView iconView;
    }
}
