/*
 * Loads messages for one device and message type in pages of 20 as the list scrolls, appending
 * them to the caller's list. Each row shows an icon chosen from type, level and read state, plus a
 * title, content and receive time. In select mode a checkbox appears, checked from the caller's id
 * list. Family-request rows carry a confirm button that sends a join request and remembers that
 * message. confirmPendingRequest later marks the remembered message as confirmed and redraws.
 */
package com.garrevan.garrevan.view.lists;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.MsgUtil;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.baseapp.R;
import com.garrevan.view.widget.page.InfiniteScrollListAdapter;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.garrevan.garrevan.view.MsgListActivity;
import com.ixritec.machtalk.MachtalkSDK;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MsgListAdapter extends InfiniteScrollListAdapter {
    /**
     * The caller's list. onScrollNext appends each loaded page to it, and every row reads from it
     * by position.
     */
    private List<Msg> msgs;
    /**
     * Ids of checked messages. Rows only read it, matching it against each message id.
     */
    private List<String> selectedIds;
    private Context context;
    private TextView emptyView;
    /**
     * Page index passed to the query. It only advances after a full page, and setCurPage can reset
     * it.
     */
    private int currentPage = 0;
    
    private static final String TAG = MsgListAdapter.class.getSimpleName();
    private static final int PAGE_SIZE = 20;    
    private boolean selectMode = false;
    private String deviceId = null;
    private String msgType;
    
    /**
     * Cleared after the first load, so the empty view is set from the first page's result only
     * once here.
     */
    private boolean isFirstLoad = true;
    /**
     * Message whose confirm button was last pressed. It stays set until the next press.
     */
    private Msg pendingMsg;
    
    private ListView listView;
    
    public MsgListAdapter(ListView listView, Context context, List<Msg> msgs, List<String> selectedIds, TextView emptyView, String deviceId, String msgType) {
    	this.listView = listView;
        this.context = context;
        this.msgs = msgs;
        this.selectedIds = selectedIds;
        this.emptyView = emptyView;
        this.deviceId = deviceId;
        this.msgType = msgType;
    }

    @Override
    public int getCount() {
        return msgs.size();
    }

    @Override
    public Object getItem(int position) {
        return msgs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }    
    
	/**
	 * 上拉滚动查询下一页
	 */
	@Override
	public void onScrollNext() {
		
		Logger.log(TAG, "curPage = " + currentPage);
		lock();
		List<Msg> list = MsgUtil.queryMsgsByType(deviceId, currentPage, MsgListAdapter.PAGE_SIZE, msgType);
		
		if (isFirstLoad) {
		    isFirstLoad = false;
            if (list == null || list.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);                
            } else {
                emptyView.setVisibility(View.GONE);
            }			
		}
		
        // An empty or null first page shows the empty view and ends paging, with nothing appended.
        if (currentPage == 0 && (list == null || list.isEmpty())) {
            emptyView.setVisibility(View.VISIBLE);
            notifyEndOfList();
        } else {
            emptyView.setVisibility(View.GONE);
            // A null later page returns early: nothing is appended, the page index is unchanged
            // and no redraw happens.
            if (list == null) {
                return;
            }
            // A short page is taken as the last one. A full page of 20 keeps paging and advances
            // the index, for example from 0 to 1. A page of 7 ends paging and leaves the index
            // where it is.
            if (list.size() < MsgListAdapter.PAGE_SIZE) {            
                notifyEndOfList();
            } else {
                notifyHasMore();
                currentPage ++;
            }
            msgs.addAll(list);
            // Scrolls to just past the old end. For example, with 40 rows before and 20 appended,
            // the count is 60, and 60 - 20 + 1 gives 41.
            listView.smoothScrollToPosition(getCount() - list.size() + 1);
        }        
        notifyDataSetChanged();
	}

	@Override
	public View getInfiniteScrollListView(final int position, View convertView,
			ViewGroup parent) {
		
        MsgViewHolder holder;        
        if (convertView == null) {            
            convertView = View.inflate(context, R.layout.msg_list_item, null);
            holder = new MsgViewHolder();
            holder.icon = (ImageView)convertView.findViewById(R.id.img_msg_icon);
            holder.title = (TextView)convertView.findViewById(R.id.txt_title);
            holder.content = (TextView)convertView.findViewById(R.id.txt_content);
            holder.recvTime = (TextView)convertView.findViewById(R.id.txt_msg_recv_time);            
            holder.checkBox = (CheckBox)convertView.findViewById(R.id.select_flag);
            holder.selectContainer = convertView.findViewById(R.id.select_flag_container);
            holder.confirmButton = (TextView)convertView.findViewById(R.id.btn_confirm);
            convertView.setTag(holder);
        } else {
            holder = (MsgViewHolder)convertView.getTag();
        }
        if (selectMode) {
        	//CheckBox  View.INVISIBLE表示不可见，但占着原来得空间   View.GONE不可见，不占原来得空间  View.VISIBLE可见（默认visibility属性）
            holder.selectContainer.setVisibility(View.VISIBLE);
            // Rows are recycled, so the checked state is set in both branches rather than only
            // when the id matches.
            if (selectedIds.contains(msgs.get(position).getId())) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
        } else {
            holder.selectContainer.setVisibility(View.GONE);
        }
        
        final Msg msg = msgs.get(position);
    //报警通知
		if ("levelFault".equals(msg.getLevel())) {
			// Fault messages use the description as their title. Every other level uses the title.
			holder.title.setText(msg.getDescription());
		} else {
			holder.title.setText(msg.getTitle());
		}
		//官方消息显示描述而不是内容
		if ("levelOfficialNormal".equals(msg.getLevel())
				|| "levelOfficialUrl".equals(msg.getLevel())) {
			String content = msg.getDescription();
			// Official messages fall back to the content when they have no description.
			if (TextUtils.isEmpty(content)) {
				content = msg.getContent();
			}
			
			holder.content.setText(content);
			holder.confirmButton.setVisibility(View.GONE);
			holder.recvTime.setVisibility(View.VISIBLE);
		} else if ("family_request".equals(msg.getLevel())) {
			holder.confirmButton.setVisibility(View.VISIBLE);
			holder.recvTime.setVisibility(View.GONE);
			// A device id of "0" means the request is still open, so the button is active. Any
			// other value shows already_confirm with no background; confirmPendingRequest writes
			// "2".
			if ("0".equals(msg.getDeviceId())) {
				holder.confirmButton.setText(R.string.btn_family_confirm);
				holder.confirmButton.setBackground(context.getResources().getDrawable(R.drawable.btn_bg_dim));
			} else {
				holder.confirmButton.setText(R.string.already_confirm);
				holder.confirmButton.setBackground(null);
			}
			holder.content.setText(msg.getContent());
		} else {
			holder.content.setText(msg.getContent());
			holder.confirmButton.setVisibility(View.GONE);
			holder.recvTime.setVisibility(View.VISIBLE);
		}
		
        String recvTime = "";	
        if (msg.getRecvTime() != null) {
        	// A time containing 'T' is shown as-is with the 'T' swapped for a space. Otherwise it
        	// is parsed as epoch milliseconds, which throws NumberFormatException if it is not
        	// numeric.
        	if (msg.getRecvTime().contains("T")) {
        		recvTime = msg.getRecvTime().replace("T", " ");
        	} else {
        		recvTime = formatTime(Long.parseLong(msg.getRecvTime()));
        	}
        }        
        holder.recvTime.setText(recvTime);
        
        // The listener is set on every bind so it captures this row's message and position, not
        // those of the row the view was recycled from.
        holder.confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ("family_request".equals(msg.getLevel())) {
					if ("0".equals(msg.getDeviceId())) {
						// Network and then server connection are checked first, and each failure
						// shows its own toast and stops.
						if (!NetworkUtil.isNetworkAvailable(context)) {
							CommonUtils.showShortToast(R.string.tip_network_unavailable);
							return;
						}
						
						if (! MachtalkSDK.getMessageManager().isServerConnected()) {
							CommonUtils.showShortToast(R.string.tip_server_unconnect);
							return;
						}
						// Remembers the position in the activity's static field and the message
						// here, then sends the join request with the message's official id and
						// "2".
						MsgListActivity.selectedPosition = position;
						pendingMsg = msg;
						ServerRequests.joinFamily(msg.getOfficialId(), "2");
					}
				}
			}
		});
        
        boolean isUnread = "0".equals(msg.getIsRead());
        // This default covers types and levels not matched below. It is reset on every bind
        // because the icon view is recycled.
        holder.icon.setImageResource(R.drawable.msg_notify_on);
        
        // Device messages pick notify icons for "levelNotify" or "5", alarm icons for "6" and
        // fault icons for "levelFault". For each, the "on" variant is used when isRead is "0".
        if ("typeDevice".equals(msg.getType()) && msg.getLevel() != null) {
        	String level = msg.getLevel();
       		if ("levelNotify".equals(level) || "5".equals(level)) {
                if (isUnread) {
                    holder.icon.setImageResource(R.drawable.msg_notify_on);
                } else {
                    holder.icon.setImageResource(R.drawable.msg_notify_off);
                }
       		} else if ("6".equals(level)) {
                if (isUnread) {
                    holder.icon.setImageResource(R.drawable.msg_alarm_on);
                } else {
                    holder.icon.setImageResource(R.drawable.msg_alarm_off);
                }
       		} else if ("levelFault".equals(level)) {
                if (isUnread) {
                    holder.icon.setImageResource(R.drawable.msg_fault_on);
                } else {
                    holder.icon.setImageResource(R.drawable.msg_fault_off);
                }
       		}
        } else if ("typeOfficial".equals(msg.getType()) && msg.getLevel() != null) {
            // Official replies get reply icons, and any other official level gets the official
            // icons, again on or off by read state.
            if ("levelOfficialReply".equals(msg.getLevel())) {
                if (isUnread) {
                    holder.icon.setImageResource(R.drawable.msg_reply_on);
                } else {
                    holder.icon.setImageResource(R.drawable.msg_reply_off);
                }
            } else {
                if (isUnread) {
                    holder.icon.setImageResource(R.drawable.msg_official_on);
                } else {
                    holder.icon.setImageResource(R.drawable.msg_official_off);
                }
            }
        }
		return convertView;
	}
	
	public void confirmPendingRequest() {
		// Does nothing if no confirm was pressed. Otherwise sets the device id to "2" both in
		// memory and in the DEVICE column via MsgUtil, then redraws so the button shows
		// already_confirm.
		if (pendingMsg != null) {
			pendingMsg.setDeviceId("2");
			MsgUtil.updateMsg(pendingMsg.getId(), new String[]{"DEVICE"}, new String[]{"2"});
			notifyDataSetChanged();
		}
	}

    public class MsgViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView recvTime;
        public TextView content;
        public CheckBox checkBox;
        public View selectContainer;
        public TextView confirmButton;
    }
    
    /**
     * Formats a time relative to now using Calendar fields, where DAY_OF_WEEK runs from 1 for
     * Sunday to 7 for Saturday. In the same week, the same day gives "HH:mm", the previous day
     * gives yesterday plus the time, and any other day gives the weekday name. Another week gives
     * "MM-dd HH:mm", and another year gives "yyyy-M-d HH:mm". For example, a Tuesday message
     * viewed on Wednesday gives yesterday + "09:15".
     */
    private String formatTime(Long time) {
    	Calendar cal = Calendar.getInstance();
    	cal.setTimeInMillis(time);
    	Calendar cal2 = Calendar.getInstance();
    	cal2.setTime(new Date());
    	String date = "";
    	if (cal.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) {
    		int week = cal.get(Calendar.WEEK_OF_YEAR);
    		int week2 = cal2.get(Calendar.WEEK_OF_YEAR);
    		int day = cal.get(Calendar.DAY_OF_WEEK);
    		int day2 = cal2.get(Calendar.DAY_OF_WEEK);
    		if (week == week2 && day != 1) {
    			if (day == day2) {
    				date = CommonUtils.formatTimestamp(time, "HH:mm");
    			} else if (day == day2 - 1) {
    				date = CommonUtils.getString(R.string.yesterday) + CommonUtils.formatTimestamp(time, "HH:mm");
    			} else {
    				date = CommonUtils.formatTimestamp(time, "EEEE HH:mm");
    				// Inside the weekday text, every occurrence of msg_week is replaced by
    				// msg_week1.
    				if(date.contains(CommonUtils.getString(R.string.msg_week))) {
    					date = date.replaceAll(CommonUtils.getString(R.string.msg_week), CommonUtils.getString(R.string.msg_week1));
    				}
    			}
    		} else if (week == week2 - 1 && day2 == 1 && day != 1) {
    			if (day == 7) {
    				date = CommonUtils.getString(R.string.yesterday) + CommonUtils.formatTimestamp(time, "HH:mm");
    			} else {
    				date = CommonUtils.formatTimestamp(time, "EEEE HH:mm");
    				if(date.contains(CommonUtils.getString(R.string.msg_week))) {
    					date = date.replaceFirst(CommonUtils.getString(R.string.msg_week), CommonUtils.getString(R.string.msg_week1));
    				}
    			}
    		} else if (week == week2 && day2 == 1) {
    			date = CommonUtils.formatTimestamp(time, "HH:mm");
    		} else {
    			date = CommonUtils.formatTimestamp(time, "MM-dd HH:mm");
    		}
    	} else {
    		date = CommonUtils.formatTimestamp(time, "yyyy-M-d HH:mm");
    	}
    	return date;
    }
    
    public void setCurPage(int page) {
        this.currentPage = page;
    }
    
    public boolean getSelectMode() {
        return this.selectMode;
    }
    
    public void setSelectMode(boolean flag) {
        // Does not redraw by itself, so the caller must notify the adapter for rows to show or
        // hide their checkboxes.
        this.selectMode = flag;
    }
    
}
