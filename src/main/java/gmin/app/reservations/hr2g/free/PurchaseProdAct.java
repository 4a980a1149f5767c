/*
 * Shows the in-app products that SubscriptionPeriods lists, each with its price or its expiry
 * date, and lets the user buy them through the Play Billing client. onCreate builds the client and
 * starts a five second timer. Once the connection succeeds, loadSkus queries product details and
 * then purchase history, consumes each history token, and sends a local broadcast. The receiver
 * for that broadcast calls updateSkuRows, which posts one addSkuRow per product to the UI thread
 * and stops the timer; if the timer finishes first, the reload button restarts the activity.
 * Product details and history live in static fields, and still-valid purchase times are stored in
 * SharedPreferences keyed by product id.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import util.ConsentChecker;
import app.core.SubscriptionPeriods;
import app.core.UiHelper;

public class PurchaseProdAct extends Activity {
	
	/**
	 * Static, so it outlives the restart the reload button performs. loadSkus empties it, then
	 * replaces it with the details response, and updateSkuRows iterates it.
	 */
	private static List<SkuDetails> skuDetailsList;		// podrobnosti produktu
	/**
	 * Set from the history response, becoming a new empty list when that response list is null.
	 * updateSkuRows scans it for each product.
	 */
	private static List<PurchaseHistoryRecord> purchaseHistory;	// --- historie zaplacenych produktu
	
	private Handler uiHandler; 	
    private BillingClient billingClient;
    /**
     * Set false before the details query and true when its response arrives. The history callback
     * only broadcasts a refresh while it is true.
     */
    private static boolean skuLoaded;
    /**
     * Incremented before each purchase button is created, so the first button gets id 2019. The
     * text block of that row is laid out LEFT_OF this id.
     */
    private int viewIdCounter = 2018; 		// -- id tlacitek programove generovanych
    
    private androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager;
    private IntentFilter refreshFilter;			// --- filtr pro prijem zpravy
    private BroadcastReceiver refreshReceiver;	// --- prijem zprav
    
    private CountDownTimer timeoutTimer;
    /**
     * Nonzero while loading is pending: startTimeout sets it and updateSkuRows resets it to 0. The
     * timer's onFinish therefore restarts the activity only if no rows were drawn in time.
     */
    private long lastLoadMillis = 0;		// -- cas kdy se zacalo nacitat polozky
    
	
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Pri vzniku aktivity
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiHelper.applyTheme(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.purchases_act);
	    
	    // Created on the main thread, so runnables posted from billing callbacks touch views on
	    // that thread.
	    uiHandler = new Handler();
	    broadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this);		// vytvor broadcast manager - pro komunikaci mezi komponentama aplikace
		// Matches the action that sendRefreshBroadcast builds, so the receiver redraws the rows
		// once the history load has finished.
		refreshFilter = new IntentFilter(getPackageName() + ".pu");
		refreshReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateSkuRows();
            }
        };
        // Unregistered again in onDestroy.
        broadcastManager.registerReceiver(refreshReceiver, refreshFilter);	// zaregistruj prijem zprav
	    
	    findViewById(R.id.reload_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	// -- restart aktivity
	    		Handler h = new Handler();
	    		// After 300 ms the activity finishes with RESULT_OK and starts a fresh instance of
	    		// its own class with extra rst set to 1. overridePendingTransition(0, 0)
	    		// suppresses the animation. The timeout in startTimeout triggers this same path.
	    		h.postDelayed(new Runnable() {
					@Override
					public void run() {
				    	setResult(RESULT_OK);
				    	finish();
				    	startActivity(new Intent(PurchaseProdAct.this, PurchaseProdAct.this.getClass()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				    			.putExtra("rst", 1));
				    	overridePendingTransition(0, 0);
					}
				}, 300);
			}			
		});
		
		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}			
		});		
		
		// Results of purchases started with launchBillingFlow arrive in purchasesListener.
		billingClient = BillingClient.newBuilder(this)
				.setListener (purchasesListener)
			    .enablePendingPurchases()
			    .build();

		// Asynchronous; products are loaded only from connectionListener, once setup reports OK.
		billingClient.startConnection (connectionListener);
		
		billingClient.queryPurchasesAsync("inapp", new com.android.billingclient.api.PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult m_billingResult, List<Purchase> m_purchases) {
			}
		});
		
		// Starts the five second watchdog, which restarts the activity if updateSkuRows has not
		// run by then.
		startTimeout();
	}	// --- onCreate
	
	
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Aktivita znovu prevzata
	 */
    @Override
    protected void onResume() {
		super.onResume();
		
		if (billingClient != null) {
			billingClient.queryPurchasesAsync("inapp", new com.android.billingclient.api.PurchasesResponseListener() {
				@Override
				public void onQueryPurchasesResponse(BillingResult m_billingResult, List<Purchase> m_purchases) {
				}
			});
		}
		
        // With ConsentChecker status 0, the no-network text is shown and the spinner is hidden.
        // Any other status clears and hides the text.
        if (ConsentChecker.getStatus(this)==0) {
			((TextView) findViewById(R.id.progress_spinner_tv)).setText(getString(R.string.text_NoNetworkConn));
			((TextView) findViewById(R.id.progress_spinner_tv)).setVisibility(View.VISIBLE);		
			findViewById(R.id.progress_spinner).setVisibility(View.GONE);													
        } else {
        	 ((TextView) findViewById(R.id.progress_spinner_tv)).setText("");
        	 ((TextView) findViewById(R.id.progress_spinner_tv)).setVisibility(View.GONE);		
        }
    }	// --- onResume
    
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}	// --- onActivityResult
	
    //----------------------------------------------------------------------------------------------------------
	/**
	 * Pri preruseni aplikace
	 */
    @Override
    protected void onPause() {
		super.onPause();
	}
    
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Pri startu aktivity
	 */
	@Override
	protected void onStart() {
	    super.onStart();

	}	// --- onStart
	    
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Pri zastaveni aktivity
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Cancelled when the activity stops, so onFinish cannot click reload on an activity that
		// is no longer visible.
		if (timeoutTimer != null) {
			try {
				timeoutTimer.cancel();
			} catch (Exception e) {
			}
		}		
	}	// --- onStop
	
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Pri znicen aktivity
	 */
    @Override
    protected void onDestroy() {
		super.onDestroy();
		if (timeoutTimer != null) {
			try {
				timeoutTimer.cancel();
			} catch (Exception e) {
			}
		}		
		// Unregistered so that later refresh broadcasts do not reach a destroyed activity.
		if (refreshReceiver != null) {
			try {
	            broadcastManager.unregisterReceiver(refreshReceiver);
			} catch (Exception e) {
			}
		}
    }
    
    /**
     * Response code 0 is BillingResponseCode.OK. On any other result, or on disconnect, nothing is
     * loaded, and the timeout is left to restart the activity.
     */
    private final com.android.billingclient.api.BillingClientStateListener connectionListener = new com.android.billingclient.api.BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult m_billingResult) {
            if (m_billingResult.getResponseCode() == 0) {
                loadSkus();		// --- nacti info o produktech
            }
        }
        @Override
        public void onBillingServiceDisconnected() {
        }
    };
    
    private final com.android.billingclient.api.PurchasesUpdatedListener purchasesListener = new com.android.billingclient.api.PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult m_billingResult, List<Purchase> m_purchases) {

            // On OK with a non-null list, every SKU of every purchase is consumed and then the
            // whole product list is reloaded. Code 1 (user cancelled) and all other codes change
            // nothing.
            if (m_billingResult.getResponseCode() == 0
                    && m_purchases != null) {
                for (Purchase purchase: m_purchases) {
                	for (String sku: purchase.getSkus())
                		acknowledgePurchase(purchase.getPurchaseToken(), sku, purchase.getPurchaseTime());
                }
                loadSkus();		// --- nacti data znova
            } else if (m_billingResult.getResponseCode() == 1) {
                // nakup zrusen uzivatelem
            }
        }
    };   
    
    /**
     * Consumes the token with consumeAsync. The purchase time is stored only when consumption
     * reports OK, the product id is non-empty, and SubscriptionPeriods says the period counted
     * from purchaseTime has not expired. Returns without consuming when there is no billing
     * client.
     */
    synchronized void acknowledgePurchase(String token, final String sku, final long purchaseTime) {
        if (billingClient == null)
        	return;
    	
        com.android.billingclient.api.ConsumeParams m_acknowledgePurchaseParams = com.android.billingclient.api.ConsumeParams.newBuilder()
                .setPurchaseToken(token)
                .build();
        com.android.billingclient.api.ConsumeResponseListener listener = new com.android.billingclient.api.ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult m_billingResult, String m_purchaseToken) {
            	if (m_billingResult.getResponseCode() == 0) {
            		SubscriptionPeriods l_sp = new SubscriptionPeriods();
            		if (sku != null && !sku.isEmpty() && !l_sp.isExpired(sku, purchaseTime)) {
            			savePurchaseTime(sku, purchaseTime);
            		}
            	}
            }
        };
        billingClient.consumeAsync(m_acknowledgePurchaseParams, listener);
    }
    
	//----------------------------------------------------------------------------------------------------
	/**
	 * Pridej radek produktu do listu
	 * @param skuDetails				--- info o produktu
	 * @param subsId					--- id produktu
	 * @param purchaseHistoryRecord 	--- posledni zakoupeni, nebo null
	 */
    private synchronized void addSkuRow(final SkuDetails skuDetails, final String subsId, final PurchaseHistoryRecord purchaseHistoryRecord) {
    	
    	skuDetails.getSku();
		
		String l_prodName = skuDetails.getDescription();
		String l_priceTxt = skuDetails.getPrice();
		
		// -------- pole s nazvem
		TextView tv = new TextView(getApplicationContext());
		UiHelper.applyTextStyle(getApplicationContext(), tv, R.style.dataForm_labelStyle);	
		tv.setTextColor(UiHelper.getThemeAttrColor(this, R.attr.textWhiteColor));
		tv.setText(l_prodName);
		
		// -------- cena modrou barvou
		TextView tv0 = new TextView(getApplicationContext());
		UiHelper.applyTextStyle(getApplicationContext(), tv0, R.style.dataForm_labelStyle);	
		tv0.setTextColor(UiHelper.getThemeAttrColor(this, R.attr.textBlueColor));
		tv0.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
		
		tv0.setText(getString(R.string.text_PriceC) + "  " + l_priceTxt);
		
		// -------- text s datem platnosti
		String l_dateText = "";
		// Without a history record the date text stays empty; the date line is only added for a
		// purchase that is still valid.
		if (purchaseHistoryRecord != null)
			l_dateText = SubscriptionPeriods.getExpiryText(this, subsId, purchaseHistoryRecord.getPurchaseTime());
		
		
		// -------- datum platnosti zelenou barvou
		TextView tv4 = new TextView(getApplicationContext());
		UiHelper.applyTextStyle(getApplicationContext(), tv4, R.style.dataForm_labelStyle);	
		tv4.setTextColor(UiHelper.getThemeAttrColor(this, R.attr.textGreenColor));
		tv4.setText(getString(R.string.text_ToDateC) + "  " + l_dateText);
		tv4.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
		
		
		// ---------- tlacitko nakupu
		viewIdCounter++;
 		
 		final ImageButton addButton = new ImageButton(getApplicationContext());
 		// The id from viewIdCounter lets params1 place the text block LEFT_OF this button.
 		addButton.setId(viewIdCounter);
		// Theme indexes below 4 use the standard basket icon, and higher indexes use the _thl
		// variant.
		if (UiHelper.getThemeIndex(PurchaseProdAct.this) < 4)
			addButton.setImageResource(R.drawable.ic_shop_basket);
		else
			addButton.setImageResource(R.drawable.ic_shop_basket_thl);
		addButton.setBackgroundResource(UiHelper.getThemeAttrResource(this, R.attr.actFotterBtnBg));
		addButton.setPadding	(this.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
				this.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
				this.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
				this.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
		
		SubscriptionPeriods l_sp = new SubscriptionPeriods();
		
		// Only products never bought, or whose period has expired, get a click handler. It starts
		// the billing flow for this SkuDetails, and the outcome arrives in purchasesListener.
		if (purchaseHistoryRecord == null || l_sp.isExpired(subsId, purchaseHistoryRecord.getPurchaseTime())) {
	 		addButton.setOnClickListener(new View.OnClickListener() {
	 			@Override
	 			public void onClick(View view) {
	 		    BillingFlowParams purchaseParams =
	 		            BillingFlowParams.newBuilder()
	 		                .setSkuDetails(skuDetails)
	 		                .build();
	 		    billingClient.launchBillingFlow (
	 		    		 PurchaseProdAct.this, purchaseParams)
	 		            .getResponseCode();
	 			}        
	 		});
		}
		
		
		// ----------   zarovnej
		LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lps.setMargins(0, getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0,
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));		
		
		LinearLayout m_poll = new LinearLayout(getApplicationContext());
		LinearLayout.LayoutParams lpsl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);	
		m_poll.setLayoutParams(lpsl);
		m_poll.setOrientation(LinearLayout.VERTICAL);

		//---------------------------------------------------- relative layout ----------------------
		RelativeLayout rl = new RelativeLayout(getApplicationContext());
		rl.setBackgroundColor(0x44AAAAAA);
		rl.setLayoutParams(new RelativeLayout.LayoutParams(
		        RelativeLayout.LayoutParams.MATCH_PARENT,
		        RelativeLayout.LayoutParams.WRAP_CONTENT));
		rl.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));

		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
		        RelativeLayout.LayoutParams.WRAP_CONTENT);
		params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params1.addRule(RelativeLayout.CENTER_VERTICAL);
		params1.addRule(RelativeLayout.LEFT_OF, viewIdCounter);

		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams
		        (RelativeLayout.LayoutParams.WRAP_CONTENT,
		         RelativeLayout.LayoutParams.MATCH_PARENT);
		params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params2.addRule(RelativeLayout.CENTER_VERTICAL);


		m_poll.addView(tv, lpsl);
		
		// A still-valid purchase shows its expiry line in place of the price, disables the button
		// and rewrites the stored purchase time. Otherwise only the price line is shown.
		if (purchaseHistoryRecord != null && !l_sp.isExpired(subsId, purchaseHistoryRecord.getPurchaseTime())) {
			m_poll.addView(tv4, lpsl);
			addButton.setEnabled(false);
			savePurchaseTime(subsId, purchaseHistoryRecord.getPurchaseTime());
		} else 
			m_poll.addView(tv0, lpsl);
		
		rl.addView(m_poll, params1);
		
		rl.addView(addButton, params2);	
		
		// Rows are appended to sku_list, which loadSkus empties before each reload.
		LinearLayout poll = (LinearLayout) findViewById(R.id.sku_list);
		poll.addView(rl, lps);
		
    }	// --- addSkuRow
    
    //----------------------------------------------------------------------------------------------------
	/**
	 * Odesli zpravu na aktualizaci radku produktu (ktere se vypisuji na obrazovce)
	 */
    private void sendRefreshBroadcast() {
    	// Nothing is sent while the manager is null. The broadcast makes the receiver from
    	// onCreate call updateSkuRows.
    	if (broadcastManager != null) {
       	   	Intent intent = new Intent();
           	intent.setAction(getPackageName()+".pu");
           	broadcastManager.sendBroadcast(intent);	// posli broadcast pro refresh listu
     	}   
    }	// --- sendRefreshBroadcast
    
    //----------------------------------------------------------------------------------------------------------
	/**
	 * Vypis radky produktu s udaji o posledni platbe
	 */
    private synchronized void updateSkuRows() {
    	
    	Calendar l_instance = Calendar.getInstance();
    	SubscriptionPeriods l_sp = new SubscriptionPeriods();
    	
    	
    	// Each loaded product is paired with at most one history record, and its row is queued
    	// through uiHandler. The rows are therefore added in product order after this method
    	// returns.
    	for (SkuDetails l_skuDetails: skuDetailsList) {
    		boolean l_found = false;
    		PurchaseHistoryRecord l_phr = null;
    		for (int i = 0; i < purchaseHistory.size(); i++) {
    			l_found = false;
    			for (String l_sku: purchaseHistory.get(i).getSkus()) {
    	    		if (!l_sku.equals(l_skuDetails.getSku()))
    	    			l_found = true;
    			}
    			if (!l_found) {
    				l_phr = purchaseHistory.get(i);
    				l_instance.setTimeInMillis(purchaseHistory.get(i).getPurchaseTime());
    				l_instance.setTimeInMillis(l_phr.getPurchaseTime());
    				break;
    			}
    			l_phr = null;
    		}
    		final SkuDetails skuDetails = l_skuDetails;
    		final PurchaseHistoryRecord purchaseRecord = l_phr;
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					addSkuRow(skuDetails, skuDetails.getSku(), purchaseRecord);
				}
			});     		
    	}
			
		// Posted after the row runnables, and the handler runs them in order, so the progress
		// overlay is hidden only after all rows have been added.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
			}

		});    	
    	
    	
		// Marks loading as complete: clearing lastLoadMillis and cancelling the timer stops the
		// watchdog from restarting the activity.
		lastLoadMillis = 0;
		if (timeoutTimer != null) {
			try {
				timeoutTimer.cancel();
			} catch (Exception e) {
			}
		}
    }	// --- updateSkuRows
    
    //----------------------------------------------------------------------------------------------------------
	/**
	 * Nacti info o produktech a historii nakupu
	 */
    private synchronized void loadSkus() {
    	
		// Clears the old rows and shows the progress overlay before any query is made.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				LinearLayout ll = (LinearLayout) findViewById(R.id.sku_list);
				ll.removeAllViews();
				findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
			}
		});
		
		// With status 0 the method stops after showing the no-network text. The timer is not
		// cancelled here, so it still fires the reload later.
		if (ConsentChecker.getStatus(this) == 0) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					((TextView) findViewById(R.id.progress_spinner_tv)).setText(getString(R.string.text_NoNetworkConn));
					((TextView) findViewById(R.id.progress_spinner_tv)).setVisibility(View.VISIBLE);	
				}
			});      	
			return;
		} 
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				((TextView) findViewById(R.id.progress_spinner_tv)).setText("");
				((TextView) findViewById(R.id.progress_spinner_tv)).setVisibility(View.GONE);	
				findViewById(R.id.progress_spinner).setVisibility(View.VISIBLE);		
			}
		});
		// Reset until the details response arrives, and the static lists are emptied so entries
		// from an earlier load are not shown.
		skuLoaded = false;
		
		if (skuDetailsList != null)
			skuDetailsList.clear();
		if (purchaseHistory != null)
			purchaseHistory.clear();
		
		
		
		// Product ids come from SubscriptionPeriods.getAllKeys and are queried as one-time in-app
		// products.
		List<String> skuList = new SubscriptionPeriods().getAllKeys();

		SkuDetailsParams.Builder m_params = SkuDetailsParams.newBuilder();
		m_params.setSkusList(skuList).setType("inapp");
		billingClient.querySkuDetailsAsync(m_params.build(),
		    new com.android.billingclient.api.SkuDetailsResponseListener() {
				@Override
				public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuInAppDetailsList) {
					skuDetailsList = skuInAppDetailsList;
					if (skuInAppDetailsList != null) {
				        for (SkuDetails l_skuDetails: skuInAppDetailsList) {

				        }
					}
							
					skuLoaded = true;
					// History is queried only after details arrive, so both lists are in place
					// when updateSkuRows runs.
					billingClient.queryPurchaseHistoryAsync("inapp", 
						new com.android.billingclient.api.PurchaseHistoryResponseListener() {
							@Override
							public void onPurchaseHistoryResponse(BillingResult m_billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
								// Codes -1, 2 and -3 are SERVICE_DISCONNECTED, SERVICE_UNAVAILABLE
								// and SERVICE_TIMEOUT. For these, the overlay is hidden, a
								// server-problem message is shown and no refresh is sent, so
								// lastLoadMillis stays nonzero.
								if (m_billingResult.getResponseCode() == -1 || m_billingResult.getResponseCode() == 2 || m_billingResult.getResponseCode() == -3) {
									 uiHandler.post(new Runnable() {
											@Override
											public void run() {
												findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
											}
									 });
									 UiHelper.showTimedMessage(PurchaseProdAct.this, getString(R.string.text_ServerProblem_TryLater));
									return;
								}
								// A null list becomes an empty one, so the loop below and
								// updateSkuRows can iterate it.
								if (purchaseHistoryRecordList == null)
									purchaseHistory = new ArrayList<PurchaseHistoryRecord>();
								else
									purchaseHistory = purchaseHistoryRecordList;
								if (purchaseHistoryRecordList != null) {
									purchaseHistoryRecordList.isEmpty();
								}
								// Every SKU of each history record goes to acknowledgePurchase,
								// which consumes it and stores the time while the purchase is
								// still valid.
								for (PurchaseHistoryRecord l_phr: purchaseHistory) {
									for (String l_sku: l_phr.getSkus())
										acknowledgePurchase(l_phr.getPurchaseToken(), l_sku, l_phr.getPurchaseTime());
								}
								
								if (skuLoaded)
									sendRefreshBroadcast();		// --- refreshni seznam vypisu
							}
						});
				}

		    }
		);

	}	// --- loadSkus
    
    // --- po 5 s bez nactenych polozek restartuj aktivitu
    private void startTimeout() {
    	// Records the start time; any nonzero value marks loading as pending.
    	lastLoadMillis = System.currentTimeMillis();
		// Ticks every second with an empty onTick. Only onFinish, after 5000 ms, acts: it clicks
		// reload unless updateSkuRows has already set lastLoadMillis to 0.
		timeoutTimer = new CountDownTimer(5000, 1000) {
		     public void onTick(long millisUntilFinished) {
		     }
		     public void onFinish() {
		    	 if (lastLoadMillis == 0)
		    		 return;
		 		 findViewById(R.id.reload_btn).callOnClick();
		     }
		};
		timeoutTimer.start();
    }
	
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Uloz cas nakupu produktu
	 * @param subs			--- id produktu
	 * @param rstStamp		--- cas nakupu
	 */
    private synchronized void savePurchaseTime(String subs, long rstStamp) {
		// The preferences file is named after the package, and mode 0 is MODE_PRIVATE. The key is
		// the product id and the value is the purchase time in milliseconds; commit writes
		// synchronously before returning.
		SharedPreferences sp = (SharedPreferences)getSharedPreferences(getPackageName(), 0);
		SharedPreferences.Editor ed = sp.edit();
		ed.putLong(subs, rstStamp);	
		ed.commit();
    }
    
}
