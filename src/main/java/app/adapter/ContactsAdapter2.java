/*
 * Binds SearchItem contacts to rows of contactlist_user_layout. Each row is either a contact with
 * avatar, formatted name, company, status icon, in-contacts check and menu button, or a "Ещё" row
 * drawn as a rounded button. getView inflates a row once and keeps its child views in a
 * ContactViewHolder stored as the tag. On every call it then rebinds all of them, resetting
 * listeners, tags and visibility, because a recycled row may switch between the two modes. For a
 * normal contact it builds a TalvovanUser through ElementFactory unless the item is flagged
 * noElement, and reads status, name, color and photo data from it, otherwise from the item's own
 * fields.
 */
package app.adapter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import app.animation.BackgroundHelper;
import app.animation.DrawableUtils;
import app.animation.ElementNameFormatter;
import app.animation.ViewUtils;
import core.AppState;
import app.core.UserSession;
import app.element.TalvovanUser;
import model.Element;
import model.ElementFactory;
import app.element.ui.AppSettings;

import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.R;

@SuppressWarnings("rawtypes")
public class ContactsAdapter2 extends ArrayAdapter {

    // holder

    public static final class ContactViewHolder {
        /**
         * Each field is found by id once per inflated row and is null if the layout lacks that id;
         * getView checks each before use.
         */
        TextView nameView;
        TextView companyView;
        ImageView photoView;
        ImageView statusView;
        ImageView alarmAnimationView;
        ImageView typingAnimationView;
        RelativeLayout inContactsStatusLayout;
        ImageView inContactsStatusImage;
        TextView unreadMsgsText;
        RelativeLayout unreadMsgsLayout;
        LinearLayout userLayout;
        LinearLayout infoLayout;
        LinearLayout infoDivider;
        LinearLayout orgLayout;
        RelativeLayout menuLayout;
        ImageView menuButton;
    }

    // vars

    private HashMap<String, Drawable> photoCache;
    /**
     * May be null; getCount then returns 0 and getItem null, and getView hands back convertView
     * unchanged.
     */
    private List<SearchItem> contacts;
    private BaseActivity activity;
    /**
     * Static, so it is shared by every adapter instance. It is created once, on first need, and is
     * not rebuilt if TalvovanUser.getStatusIconName() later returns another name.
     */
    private static Drawable statusDrawable;
    /**
     * These listeners are installed on every bind as given, so a null one clears any listener a
     * recycled row still carried.
     */
    private View.OnClickListener menuClickListener;
    private View.OnClickListener itemClickListener;
	private View.OnClickListener inContactsClickListener;
	private View.OnLongClickListener itemLongClickListener;

    //constructor

    public ContactsAdapter2(BaseActivity activity, List<SearchItem> contacts, HashMap<String, Drawable> photoCache,
								View.OnClickListener menuClickListener, View.OnClickListener itemClickListener,
								View.OnClickListener inContactsClickListener, View.OnLongClickListener itemLongClickListener) {
        super(activity, R.layout.contactlist_user_layout);
        this.contacts = contacts;
        this.activity = activity;
        this.photoCache = photoCache;
        this.menuClickListener = menuClickListener;
        this.itemClickListener = itemClickListener;
		this.inContactsClickListener = inContactsClickListener;
		this.itemLongClickListener = itemLongClickListener;
    }

    // others

    private void ensureStatusDrawable() {
        // Called only when a row actually shows the status icon, so the drawable is loaded on
        // first need.
        if(statusDrawable == null) {
            statusDrawable = DrawableUtils.getDrawable(TalvovanUser.getStatusIconName());
        }
    }

    /**
     * Zeroes all four margins on the name and company views and reassigns the params so the change
     * is applied. It is used for the more row, while normal rows go through
     * ContactsAdapter.setMargins. Both views must sit in a LinearLayout, or the casts fail.
     */
    public void resetMargins(TextView userName, TextView userCompany) {
        if(userName != null && userCompany != null) {
            LinearLayout.LayoutParams userNamelp;
            LinearLayout.LayoutParams userCompanylp;
            userNamelp = (LinearLayout.LayoutParams)userName.getLayoutParams();
            userCompanylp = (LinearLayout.LayoutParams)userCompany.getLayoutParams();
            userNamelp.setMargins(0, 0, 0, 0);
            userName.setLayoutParams(userNamelp);
            userCompanylp.setMargins(0, 0, 0, 0);
            userCompany.setLayoutParams(userCompanylp);
        }
    }

    // accessors

    @Override
    public int getCount()
    {
        if(this.contacts == null) {
            return 0;
        }
        return this.contacts.size();
    }

    @Override
    public Object getItem(int position)
    {
        if(this.contacts == null) {
            return null;
        }
        return this.contacts.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchItem contact = (SearchItem)this.getItem(position);
        if(contact == null) {
            return convertView;
        }

        // Marks the final row so its divider can be hidden, for example position 4 when there are
        // 5 contacts.
        boolean lastItem = (position == (getCount() - 1));
        ContactViewHolder holder;
        // Recycled rows reuse convertView and the holder kept in its tag.
        View view = convertView;

        if (convertView == null)
        {
            view = BaseActivity.getInflater(activity).inflate(R.layout.contactlist_user_layout, parent, false);
            holder = new ContactViewHolder();
            holder.nameView = (TextView)view.findViewById(R.id.ContactsUserName);
            holder.companyView = (TextView)view.findViewById(R.id.ContactsUserCompany);
            holder.photoView = (ImageView)view.findViewById(R.id.ContactsUserPhoto);
            holder.statusView = (ImageView)view.findViewById(R.id.ContactsUserStatus);
            holder.alarmAnimationView = (ImageView)view.findViewById(R.id.ContactsUserAlarmAnimationImg);
            holder.typingAnimationView = (ImageView)view.findViewById(R.id.ContactsUserTypingAnimationImg);
            holder.inContactsStatusLayout = (RelativeLayout)view.findViewById(R.id.ContactsUserInContactsStatusLayout);
            holder.inContactsStatusImage = (ImageView)view.findViewById(R.id.ContactsUserInContactsStatusImage);

            holder.unreadMsgsText = (TextView)view.findViewById(R.id.ContactsUserUnreadMsgsAnimationText);
            holder.unreadMsgsLayout = (RelativeLayout)view.findViewById(R.id.ContactsUserUnreadMsgsAnimationLayout);

            holder.userLayout = (LinearLayout)view.findViewById(R.id.contactListUserLayout);
            holder.infoLayout = (LinearLayout)view.findViewById(R.id.contactListUserInfoLayout);
			holder.infoDivider = (LinearLayout)view.findViewById(R.id.contactListUserInfoDivider);
            holder.orgLayout = (LinearLayout)view.findViewById(R.id.ContactsUserOrgLayout);

            holder.menuLayout = view.findViewById(R.id.ContactsUserMenuImgBtnLayout);
            holder.menuButton = view.findViewById(R.id.ContactsUserMenuImgBtn);
            view.setTag(holder);
        }else {
            holder = (ContactViewHolder)view.getTag();
        }
		
		// No element is built for the more row or for items flagged noElement; those rows fall
		// back to the SearchItem fields below.
		TalvovanUser element = ((!contact.isMore && !contact.noElement) ? (TalvovanUser)ElementFactory.create(contact.type, contact.id, contact.name) : null);

        // статус ЧВ

        boolean hasStatus = element != null ? element.hasStatus() : ((!contact.isMore && contact.noElement) ? contact.statusFlag : false);

        if(holder.statusView != null) {
            boolean isVisible = hasStatus;
            if(isVisible) {
                ensureStatusDrawable();
                holder.statusView.setImageDrawable(statusDrawable);
                holder.statusView.setTag(contact);
                // Tapping the status icon goes to the same item listener, with the contact as the
                // tag.
                holder.statusView.setOnClickListener(itemClickListener);
            }
            holder.statusView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
 
        // анимация будильника
        
        if(holder.alarmAnimationView != null) {
            // The alarm, typing and unread indicators are only ever hidden by this adapter; hiding
            // them on each bind clears whatever a recycled row showed.
            holder.alarmAnimationView.setVisibility(View.GONE);
        }

        // анимация набора сообщения

        if(holder.typingAnimationView != null) {
            holder.typingAnimationView.setVisibility(View.GONE);
        }

        // анимация непрочитанных сообщений

        if(holder.unreadMsgsText != null) {
            holder.unreadMsgsText.setVisibility(View.GONE);
        }
        if(holder.unreadMsgsLayout != null) {
            holder.unreadMsgsLayout.setVisibility(View.GONE);
        }

		int elementType = -1;
		if(!contact.isMore) {
			if(element != null) {
				elementType = element.getType();
			}else {
				elementType = contact.type;
			}
		}
		// False for the more row and for the signed-in user's own entry, matched by comparing the
		// contact id with UserSession.getUserId().
		boolean isNotSelf = (!contact.isMore && (contact.id != UserSession.getUserId()));

        if(holder.inContactsStatusLayout != null && holder.inContactsStatusImage != null) {
            // The in-contacts check shows only when AppState.isEnabled() is false, the row is
            // another user's, and no status icon is shown.
            boolean isVisible = (!AppState.isEnabled() && isNotSelf && !hasStatus);
            if(isVisible) {
                String itemVectorName = TalvovanUser.isInContacts(contact.id) ? "vmg_check_in_contacts" : "vmg_check_not_in_contacts";
                // Builds a descriptor that DrawableUtils.getDrawable resolves, choosing between
                // two vector names by whether the contact is already in contacts.
                String checkItemName = String.format("@drawable;vmg_empty_scale=2f;%s", itemVectorName);
                Drawable contactStatusDrawable = DrawableUtils.getDrawable(checkItemName);
				holder.inContactsStatusImage.setImageDrawable(contactStatusDrawable);
            }
			holder.inContactsStatusImage.setVisibility(isVisible ? View.VISIBLE : View.GONE);
			holder.inContactsStatusLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
			// Tags and listeners are set even when the check is hidden, so the listener always
			// finds the current contact.
			holder.inContactsStatusImage.setTag(contact);
			holder.inContactsStatusLayout.setTag(contact);
			holder.inContactsStatusLayout.setOnClickListener(inContactsClickListener);
			holder.inContactsStatusImage.setOnClickListener(inContactsClickListener);
        }

        if(holder.menuButton != null) {
            holder.menuButton.setTag(contact);
            // The more row gets a null listener, so a recycled row cannot open a contact menu from
            // a hidden button.
            holder.menuButton.setOnClickListener(!contact.isMore ? menuClickListener : null);
            holder.menuButton.setVisibility(contact.isMore ? View.GONE : View.VISIBLE);
        }

        if(holder.menuLayout != null) {
            holder.menuLayout.setTag(contact);
            holder.menuLayout.setOnClickListener(!contact.isMore ? menuClickListener : null);
            holder.menuLayout.setVisibility(contact.isMore ? View.GONE : View.VISIBLE);
        }

        // если ещё не загружена аватарка - загружаем

        if(holder.photoView != null) {
            if(contact.isMore) {
                holder.photoView.setVisibility(View.GONE);
            }else {
                Drawable d = null;
                String avatarKey = contact.avatarKey;
                // Only a non-empty avatarKey is looked up; otherwise d stays null and the avatar
                // is built below.
                if(photoCache != null && avatarKey != null && avatarKey.length() > 0) {
                    synchronized (photoCache) {
                        d = photoCache.get(avatarKey);
                    }
                }
                // Если аватарки ещё нет в кеше, пытаемся её загрузить

                if(d == null) {
                    // The element's photo URL is used when one exists, otherwise the item's
                    // defaultAvatar.
                    String avaFile = (element != null ? element.getPhotoUrl() : contact.defaultAvatar);
                    // The element's photo id is passed when an element exists, otherwise null; the
                    // ElementRef ties the avatar to this contact's id and type.
                    Element.AvatarResult result = Element.createAvatar(avatarKey, true, true, null, element != null ? element.getPhotoId() : null, avaFile, new AppState.ElementRef(contact.id, contact.type));
                    d = result.drawable;
                    // Если аватарка была загружена - засовываем её на хранение до лучших времён
                    if(result.cacheable && photoCache != null) {
                        synchronized (photoCache) {
                            photoCache.put(avatarKey, d);
                        }
                    }
                }
                holder.photoView.setImageDrawable(d);
                holder.photoView.setTag(contact);
                holder.photoView.setOnClickListener(itemClickListener);
                holder.photoView.setVisibility(View.VISIBLE);
            }
        }

        // выравнивание: по центру для "Ещё", иначе по вертикали

        if(holder.orgLayout != null) {
            holder.orgLayout.setGravity(contact.isMore ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
            holder.orgLayout.setTag(contact);
            holder.orgLayout.setOnClickListener(itemClickListener);
            // Long press is disabled on the more row; normal rows share the item long-click
            // listener.
            holder.orgLayout.setOnLongClickListener(contact.isMore ? null : itemLongClickListener);
        }

        // The more row is white text on the gradient button; other rows take the color
        // Element.getTextColor gives for the element, which may be null here.
        String color;
		if(contact.isMore) {
			color = "#FFFFFF";
		}else {
			color = Element.getTextColor(element);
		}

        if(holder.nameView != null) {
            // стили для имени

            BackgroundHelper.setBackground(holder.nameView, null);
            ViewUtils.setDefaultTextStyle(holder.nameView, activity);
            ViewUtils.setFont(holder.nameView, AppSettings.getPrimaryFont());

            // особый стиль для "ЕЩЁ"

            if(contact.isMore) {
                holder.nameView.setTypeface(holder.nameView.getTypeface(), Typeface.BOLD);
                holder.nameView.setText("Ещё");

                // всю длину заполняет градиентной заливкой

                Drawable d = DrawableUtils.getDrawable(activity, R.drawable.create_talvovan_community_btn_more_rounded);
                if(d != null) {
                    BackgroundHelper.setBackground(holder.nameView, d);
                }
                // dpToPx(5) times four gives 20dp horizontal padding, with 5dp top and bottom.
                int padding8 = ViewUtils.dpToPx(5, activity);
                holder.nameView.setPadding(padding8 * 4, padding8, padding8 * 4, padding8);
            }else {
                // Rows with an element show its formatted name; rows without one show the raw name
                // from the search item.
                holder.nameView.setText(element != null ? ElementNameFormatter.format(element) : contact.name);

                // абсолютно никаких паддингов

                holder.nameView.setPadding(0, 0, 0, 0);

			}
			// Applied in both modes, so a recycled row never keeps the previous row's color.
			holder.nameView.setTextColor(Color.parseColor(color));
			holder.nameView.setTag(contact);
			holder.nameView.setOnClickListener(itemClickListener);
			holder.nameView.setOnLongClickListener(contact.isMore ? null : itemLongClickListener);
		}
		
		if(holder.companyView != null) {
            // стили для компании

            if(contact.isMore) {
                holder.companyView.setText("");
                holder.companyView.setVisibility(View.GONE);
            }
            else {
                ViewUtils.setDefaultTextStyle(holder.companyView, activity);
                ViewUtils.setFont(holder.companyView, AppSettings.getSecondaryFont());
                holder.companyView.setText(contact.company);
                holder.companyView.setTextColor(Color.parseColor(color));
                holder.companyView.setVisibility(View.VISIBLE);
            }
		}

        if(holder.infoDivider != null) {
            // Hides the divider under the last row only.
            holder.infoDivider.setVisibility(lastItem ? View.GONE : View.VISIBLE);
        }

        // Every row gets the same background, which also overrides any background a recycled row
        // had.
        int colorFE = Color.parseColor("#F3F4F7");

        if(holder.userLayout != null) {
            holder.userLayout.setBackgroundColor(colorFE);
        }
		
		if(holder.infoLayout != null) {
			if(contact.isMore) {
				holder.infoLayout.setPadding(0, 0, 0, 0);
            }else {
                // Normal rows indent the info block by 10dp; the more row has no indent so its
                // button can be centered.
                int padding8 = ViewUtils.dpToPx(10, activity);
				holder.infoLayout.setPadding(padding8, 0, 0, 0);
			}
			holder.infoLayout.setTag(contact);
			holder.infoLayout.setOnClickListener(itemClickListener);
			holder.infoLayout.setOnLongClickListener(contact.isMore ? null : itemLongClickListener);
		}
        // Normal rows get their margins from ContactsAdapter.setMargins; the more row has them
        // zeroed by resetMargins.
        if (!contact.isMore) {
            ContactsAdapter.setMargins(holder.infoLayout, holder.nameView, holder.companyView);
        }else{
            resetMargins(holder.nameView, holder.companyView);
        }
		
		return view;
	}

}
