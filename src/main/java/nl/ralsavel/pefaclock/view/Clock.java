package nl.ralsavel.pefaclock.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Locale;

import nl.ralsavel.pefaclock.R;
import nl.ralsavel.pefaclock.Session;
import nl.ralsavel.pefaclock.Utilities;
import nl.ralsavel.pefaclock.controller.activities.MainActivity;
import nl.ralsavel.pefaclock.model.entities.ClockData;

/**
 * Countdown clock drawn as a ring of leds with price labels, a current-price indicator and an
 * optional last-price indicator. The centre holds a touch area that shows price, channel, buyer
 * and amount. The price drops one step per step delay until the stop price or the intervention
 * price is passed.
 */
public class Clock extends RelativeLayout
{
	/**
	 * One full turn of the clock is 100 leds, so 100 price steps. The 10 price labels assume this
	 * value.
	 */
	public static final int NUMBER_OF_CLOCK_LEDS = 100;

	private Runnable clockTimerRunnable;
	/**
	 * Created with the no-argument constructor, so ticks run on the looper of the thread that
	 * builds the view.
	 */
	private Handler clockTimerHandler = new Handler();

	private ClockRunListener listener;

	private ClockData clockData;
	private float currentPrice;
	private int currentLedOn;

	private int clockIndicatorSize;

	private ClockIndicatorView indicator;
	private ClockIndicatorView lastPriceIndicator;

	private ClockLedView clockLeds[] = new ClockLedView[NUMBER_OF_CLOCK_LEDS];
	private TextView clockPriceLabels[] = new TextView[10];

	private long clockStartTime;

	/**
	 * With the default of -1, the intervention branch in update never fires for a price of zero or
	 * more.
	 */
	private float interventionPrice = -1;
	private boolean clockRunning = false;
	private boolean minimumPriceReached = false;
	private boolean isLowerThanInterventionPrice = false;

	private RelativeLayout buyButton;
	private long currentRunningTime;
	private TextView buyerNameText;
	private TextView channelNameText;
	private TextView amountBoughtText;
	private String mainCurrency = "";
	private  TextView currentPriceText;
	private int clockHeight = 0;

	private Context context;

	private String preferredCurrency = "";
	private float conversionRate = 1f;
	private float priceUpliftPercentage = 0f;
	private float priceUpliftPerWeightUnit = 0f;
	private TextView currentAlteredCurrencyPriceText;
	private float currentPriceInPreferredCurrency = 0f;
	private float lastPrice = 0f;
	private int amountBoughtBackground = R.color.colorPrimaryDark;

	public Clock(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		init(context);
	}

	public Clock(Context context)
	{
		super(context);
		init(context);
	}

	private void init(Context context)
	{
		this.context = context;

		// Overall
		clockIndicatorSize = context.getResources().getDimensionPixelSize(R.dimen.clock_indicator_size);

		int clockLedSize = context.getResources().getDimensionPixelSize(R.dimen.clock_led_size);
		int clockTopMargin = context.getResources().getDimensionPixelSize(R.dimen.clock_top_margin);
		int clockItemSpacing = context.getResources().getDimensionPixelSize(R.dimen.clock_item_spacing);
		int clockPriceLabelWidth = context.getResources().getDimensionPixelSize(R.dimen.clock_price_label_width);
		int clockPriceLabelHeight = context.getResources().getDimensionPixelSize(R.dimen.clock_price_label_height);
		int textSizeMedium = context.getResources().getDimensionPixelSize(R.dimen.text_size_medium);

		// Center of clock
		int screenHeight = ((MainActivity)context).getScreenSize().y;
		int clockLedMargin = clockLedSize / 2;

		// Radius for the leds
		int clockRadius = (screenHeight / 3) / 2 - clockIndicatorSize - clockItemSpacing - clockLedMargin;

		// Clock x position depends on the orientation of the tablet. In portrait, the clock is centered in the screen.
		// In landscape, the clock is centered in the first third of the screen.
		int clockCenterX;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			clockCenterX = ((MainActivity)context).getScreenSize().x / 2;
		}
		else
		{
			clockCenterX = ((MainActivity)context).getScreenSize().x / 3 / 2;
		}

		// Clock center
		int clockCenterY = clockRadius + clockItemSpacing + clockIndicatorSize + clockItemSpacing +
				clockPriceLabelHeight + clockItemSpacing + clockTopMargin;

		// Radius for the clock indicator
		int clockIndicatorRadius = clockRadius + clockLedSize + clockItemSpacing;

		// Radius for the prices
		int clockLabelRadius = clockIndicatorRadius + clockIndicatorSize + (clockItemSpacing * 3);
			
		// Find the clock height
		clockHeight = clockCenterY + clockIndicatorRadius + clockIndicatorSize + clockItemSpacing + clockPriceLabelHeight +
				clockItemSpacing;
		
		// ----------
		// Buy channel
		// ----------

		// Buy / stop button, filling the view from the top of the led circle down
		buyButton = new RelativeLayout(context);
		LayoutParams buyButtonLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The touch area starts at the top of the led circle.
		buyButtonLayoutParams.topMargin = clockCenterY - clockRadius;
		buyButtonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		buyButton.setLayoutParams(buyButtonLayoutParams);

		// Current price
		currentPriceText = new TextView(context);
		currentPriceText.setId(View.generateViewId());
		currentPriceText.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
		currentPriceText.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
		currentPriceText.setTextColor(ContextCompat.getColor(context, R.color.colorTextSecondary));
		currentPriceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.text_size_large));
		currentPriceText.setMaxLines(1);
		currentPriceText.setPadding(context.getResources().getDimensionPixelSize(R.dimen.clock_item_spacing), 0, context.getResources().getDimensionPixelSize(R.dimen.clock_item_spacing), 0);
		LayoutParams currentPriceTextLayoutParams = new LayoutParams(clockRadius, clockRadius / 4);
		currentPriceTextLayoutParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.clock_item_spacing);
		currentPriceTextLayoutParams.topMargin = clockRadius / 3;
		currentPriceTextLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		currentPriceText.setLayoutParams(currentPriceTextLayoutParams);
		buyButton.addView(currentPriceText);

		// Current price in altered currency
		currentAlteredCurrencyPriceText = new TextView(context);
		currentAlteredCurrencyPriceText.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
		currentAlteredCurrencyPriceText.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
		currentAlteredCurrencyPriceText.setTextColor(ContextCompat.getColor(context, R.color.colorTextPrimary));
		currentAlteredCurrencyPriceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.text_size_large));
		currentAlteredCurrencyPriceText.setMaxLines(1);
		currentAlteredCurrencyPriceText.setPadding(context.getResources().getDimensionPixelSize(R.dimen.clock_item_spacing), 0, context.getResources().getDimensionPixelSize(R.dimen.clock_item_spacing), 0);
		LayoutParams currentAlteredCurrencyPriceTextLayoutParams = new LayoutParams(clockRadius, clockRadius / 4);
		currentAlteredCurrencyPriceTextLayoutParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.clock_item_spacing);
		currentAlteredCurrencyPriceTextLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		currentAlteredCurrencyPriceTextLayoutParams.addRule(RelativeLayout.BELOW, currentPriceText.getId());
		currentAlteredCurrencyPriceText.setLayoutParams(currentAlteredCurrencyPriceTextLayoutParams);
		// Stays hidden until setAuctionSettings finds a currency change or an uplift.
		currentAlteredCurrencyPriceText.setVisibility(INVISIBLE);
		buyButton.addView(currentAlteredCurrencyPriceText);

		// Channel
		channelNameText = new TextView(context);
		channelNameText.setId(View.generateViewId());
		channelNameText.setGravity(Gravity.CENTER);
		channelNameText.setTextColor(ContextCompat.getColor(context, R.color.colorTextSecondary));
		channelNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.text_size_medium_small));
		channelNameText.setMaxLines(1);
		channelNameText.setEllipsize(TextUtils.TruncateAt.END);
		LayoutParams channelNameTextLayoutParams = new LayoutParams((int)(clockRadius * 1.8), clockRadius / 6);
		channelNameTextLayoutParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.clock_item_spacing);
		channelNameTextLayoutParams.topMargin = clockRadius - (clockRadius / 16) + clockLedMargin;
		channelNameTextLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		channelNameText.setLayoutParams(channelNameTextLayoutParams);
		buyButton.addView(channelNameText);

		// Buyer
		buyerNameText = new TextView(context);
		buyerNameText.setId(View.generateViewId());
		buyerNameText.setGravity(Gravity.CENTER);
		buyerNameText.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
		buyerNameText.setTextColor(ContextCompat.getColor(context, R.color.colorTextPrimary));
		buyerNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.text_size_large));
		buyerNameText.setMaxLines(1);
		LayoutParams buyerNameTextLayoutParams = new LayoutParams((int)(clockRadius * 1.3), clockRadius / 4);
		buyerNameTextLayoutParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.clock_item_spacing);
		buyerNameTextLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		buyerNameTextLayoutParams.addRule(RelativeLayout.BELOW, channelNameText.getId());
		buyerNameText.setLayoutParams(buyerNameTextLayoutParams);
		buyButton.addView(buyerNameText);

		// Amount
		amountBoughtText = new TextView(context);
		amountBoughtText.setGravity(Gravity.CENTER);
		amountBoughtText.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
		amountBoughtText.setTextColor(ContextCompat.getColor(context, R.color.colorTextPrimary));
		amountBoughtText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.text_size_large));
		amountBoughtText.setMaxLines(1);
		LayoutParams amountBoughtTextLayoutParams = new LayoutParams((int)(clockRadius * 0.7), clockRadius / 4);
		amountBoughtTextLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		amountBoughtTextLayoutParams.addRule(RelativeLayout.BELOW, buyerNameText.getId());
		amountBoughtText.setLayoutParams(amountBoughtTextLayoutParams);
		buyButton.addView(amountBoughtText);

		// ----------
		// Clock
		// ----------

		// Clock leds
		for (int clockLedIndex = 0; clockLedIndex < NUMBER_OF_CLOCK_LEDS; clockLedIndex++)
		{
			// Calculate the angle for this led
			double angle = (clockLedIndex * ((Math.PI * 2) / NUMBER_OF_CLOCK_LEDS) - Math.PI);

			// Compute the coordinates
			float clockLedAbsX = (float)(clockCenterX - clockRadius * Math.sin(angle) - clockLedMargin);
			float clockLedAbsY = (float)(clockCenterY + clockRadius * Math.cos(angle));

			// Create the clock led and layout and add them
			ClockLedView clockLed;
			// Every 5th led is a marker.
			if (clockLedIndex % 5 == 0)
			{
				clockLed = new ClockLedView(context, ClockLedView.Type.MARKER);
			}
			else
			{
				clockLed = new ClockLedView(context, ClockLedView.Type.DEFAULT);
			}
			LayoutParams clockLedLayoutParams = new LayoutParams(clockLedSize, clockLedSize);
			// The X value was shifted left by half a led so the led is centred, but the Y value
			// marks its top edge. This is why both indicators use clockCenterY + clockLedMargin as
			// their centre.
			clockLedLayoutParams.leftMargin = Math.round(clockLedAbsX);
			clockLedLayoutParams.topMargin = Math.round(clockLedAbsY);
			addView(clockLed, clockLedLayoutParams);
			clockLeds[clockLedIndex] = clockLed;

			// Add price label
			if (clockLedIndex % 10 == 0)
			{
				float priceAbsX = (float)(clockCenterX - clockLabelRadius * Math.sin(angle) - clockLedMargin);
				float priceAbsY = (float)(clockCenterY + clockLabelRadius * Math.cos(angle));
				TextView priceLabel = new TextView(context);
				priceLabel.setTextColor(ContextCompat.getColor(context, R.color.colorTextSecondary));
				priceLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeMedium);
				priceLabel.setMaxLines(1);


				LayoutParams priceLabelLayoutParams = new LayoutParams(clockPriceLabelWidth, clockPriceLabelHeight);
				// Centres the label vertically on the led.
				priceLabelLayoutParams.topMargin = (int)priceAbsY - (clockPriceLabelHeight / 2) + clockLedMargin;

				// Place the labels on the correct side
				if (clockLedIndex > 0 && clockLedIndex < 50)
				{
					priceLabel.setGravity(Gravity.START);
					priceLabelLayoutParams.leftMargin = (int) priceAbsX + clockLedMargin;
				}
				else if (clockLedIndex > 50)
				{
					priceLabel.setGravity(Gravity.END);
					priceLabelLayoutParams.leftMargin = (int) priceAbsX - clockPriceLabelWidth + clockLedMargin;
				}
				else
				{
					priceLabel.setGravity(Gravity.CENTER);
					priceLabelLayoutParams.leftMargin = (int) priceAbsX - clockPriceLabelWidth / 2 + clockLedMargin;
				}

				priceLabel.setLayoutParams(priceLabelLayoutParams);
				clockPriceLabels[clockLedIndex / 10] = priceLabel;
				addView(priceLabel);
			}
		}

		// Add the buy button after the leds
		addView(buyButton);

		lastPriceIndicator = new ClockIndicatorView(context, 0, new Point(clockCenterX, clockCenterY + clockLedMargin), clockIndicatorRadius,
				NUMBER_OF_CLOCK_LEDS, ClockIndicatorView.Type.LAST_PRICE);
		lastPriceIndicator.setVisibility(INVISIBLE);
		addView(lastPriceIndicator);

		indicator = new ClockIndicatorView(context, 0, new Point(clockCenterX, clockCenterY + clockLedMargin), clockIndicatorRadius,
				NUMBER_OF_CLOCK_LEDS, ClockIndicatorView.Type.CURRENT_PRICE);
		addView(indicator);

		// Initialize clock
		selectClockLed(0, ClockLedView.Type.SELECTED_DEFAULT);
	}

	/**
	 * clockData must not be null. The intervention flag is not cleared here; it keeps its value
	 * until setLowerThanInterventionPrice changes it.
	 */
	public void start(ClockData clockData)
	{
		this.clockData = clockData;

		// Set start price
		setCurrentPrice(clockData.getStartPrice());

		// Save intervention price
		interventionPrice = clockData.getStopPrice();

		clockRunning = true;
		minimumPriceReached = false;
		clockStartTime = System.currentTimeMillis();

		clockTimerRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				long currenttime = System.currentTimeMillis();
				long timeDifference = currenttime - clockStartTime;

				// The time is measured from clockStartTime, so it includes the start delay;
				// calculateClockPrice subtracts that delay again.
				update(timeDifference); //call the update method with the difference passed in milliseconds

				// If the clock is still running, setup the next update
				if (clockRunning)
				{
					// Reposts every 10 ms. stop() clears clockRunning and removes pending
					// callbacks, which ends the chain.
					clockTimerHandler.postDelayed(this, 10);
				}
			}
		};

		// The first tick comes after the start delay, when the running time is about 0.
		clockTimerHandler.postDelayed(clockTimerRunnable, clockData.getStartDelay());
	}

	private void update(long timeDifference)
	{
		float price = calculateClockPrice(timeDifference);

		// calculateClockPrice returns the stored price while no new step is due, so most 10 ms
		// ticks do nothing.
		if (price != currentPrice)
		{
			float smallestDifference = price - clockData.getStopPrice();

			// The price has reached the smallest price and there's no different between the smallest price and the price on the clock.
			// The clock has reached the end of its path.
			if (price < clockData.getStopPrice() && smallestDifference < 0.0000001)
			{
				// The stop price was passed. This happens only after calculateClockPrice drops one
				// step below the stop price once the stop delay is over.
				stop();

				if (listener != null)
				{
					listener.clockStopped(price, false);
				}
			}

			// The price has reached the intervention price of the channel
			else if (price < interventionPrice)
			{
				stop();

				isLowerThanInterventionPrice = true;

				if (listener != null)
				{
					listener.clockStopped(price, false);
				}
			}

			// This runs after stop(), so clockRunning is false and the full label refresh is used.
			setCurrentPrice(price);
		}
	}

	/**
	 * The message is shown for 500 ms with a blocked background. The text is cleared afterwards
	 * only if it is still this message, so a buyer name set in the meantime is kept.
	 */
	public void showError(final String message)
	{
		// Set the blocked indicator background for the buyer text
		buyerNameText.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBuyingBlockedIndicator));

		// Add the message to the buyer text
		buyerNameText.setText(message);

		// Set a timer to set the buyer text background back to default
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				buyerNameText.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));

				// If the buyer text is still the same, reset it
				if(buyerNameText.getText().toString().contentEquals(message))
				{
					buyerNameText.setText("");
				}
			}
		}, 500);
	}

	/**
	 * currentLedOn of -1 means no led is lit. The range checks keep array access inside 0..99.
	 */
	private void selectClockLed(int ledToSelect, ClockLedView.Type selectedTypeForLedToSelect)
	{
		// Deselect the previous led
		if (currentLedOn >= 0 && currentLedOn <= NUMBER_OF_CLOCK_LEDS - 1)
		{
			clockLeds[currentLedOn].setLedType(clockLeds[currentLedOn].getBaseType(), context);
		}

		// Correct the ledToSelect if necessary
		if (ledToSelect < -1 || currentLedOn > (NUMBER_OF_CLOCK_LEDS - 1))
		{
			ledToSelect = -1;
		}

		// Select the new led
		if (ledToSelect >= 0 && ledToSelect <= NUMBER_OF_CLOCK_LEDS - 1)
		{
			clockLeds[ledToSelect].setLedType(selectedTypeForLedToSelect, context);
		}

		currentLedOn = ledToSelect;
	}

	public void setCurrentPrice(float currentPrice)
	{		
		this.currentPrice = currentPrice;

		// Nothing more to show without clock data
		if(clockData == null)
		{
			return;
		}

		// Update the current price text
		this.currentPrice = Utilities.roundDecimals(currentPrice, clockData.getPriceDecimals());
		currentPriceText.setText(String.format(Locale.ROOT, "%s %s",
				Utilities.formatFloat(this.currentPrice,clockData.getPriceDecimals(), true,true), mainCurrency));

		// Convert the current price to the preferred currency
		if(!mainCurrency.equals(preferredCurrency) || priceUpliftPercentage > 0 || priceUpliftPerWeightUnit > 0)
		{
			// Use 2 decimals for low conversion rates
			int conversionDecimals;
			// 1 / rate > 1.25 means the rate is below 0.8; for example a rate of 0.5 gives 2 >
			// 1.25. A rate of 0 gives float Infinity, which also uses 2 decimals.
			if(1f / conversionRate > 1.25f)
			{
				conversionDecimals = 2;
			}
			else
			{
				conversionDecimals = clockData.getPriceDecimals();
			}

			// This uses the unrounded argument. Example: 2.00 at rate 1.1 with 10% uplift and 0.05
			// per weight unit gives 2.20 + 0.22 + 0.05 = 2.47.
			currentPriceInPreferredCurrency = currentPrice * conversionRate;
			currentPriceInPreferredCurrency += (priceUpliftPercentage > 0 ? (currentPrice * conversionRate) * (priceUpliftPercentage / 100f) : 0);
			currentPriceInPreferredCurrency += priceUpliftPerWeightUnit;
			currentPriceInPreferredCurrency = Utilities.roundDecimals(currentPriceInPreferredCurrency, conversionDecimals);
			currentAlteredCurrencyPriceText.setText(String.format(Locale.ROOT, "%s %s",
					Utilities.formatFloat(currentPriceInPreferredCurrency, conversionDecimals, true,true), preferredCurrency));
		}
		else
		{
			currentPriceInPreferredCurrency = 0;
		}

		// Get the led for the price and show it on the clock
		int ledForPrice = getLedForPrice(this.currentPrice);
		ClockLedView.Type ledTypeForPrice = ClockLedView.Type.SELECTED_DEFAULT;

		// If the price is lower than the clock min price, indicate that the clock has reached the end of it's path
		if(this.currentPrice <= clockData.getStopPrice() && clockRunning == true)
		{
			minimumPriceReached = true;
		}

		// While running, only update the label 20 leds ahead of the current led
		if (clockRunning == true) {
			if (ledForPrice % 10 == 0)
			{
				// Wraps past the top: led 90 gives label index 110 - 100 = 10.
				int ledplus20 = ledForPrice+20;
				if (ledplus20>=NUMBER_OF_CLOCK_LEDS) ledplus20-=NUMBER_OF_CLOCK_LEDS;
				// That label shows the price 80 steps lower
				float price20 = (currentPrice - clockData.getStepValue()*NUMBER_OF_CLOCK_LEDS) + clockData.getStepValue()*20;
				clockPriceLabels[ledplus20/10].setText(getDecimalString(price20));
			}
		} else {
			// Update all the price labels except the first one
			for (int p=0;p<NUMBER_OF_CLOCK_LEDS ;p++) {
				// pp is the led p places below the current led, wrapped into 0..99. For example,
				// led 5 with p 7 gives 98.
				int pp=(ledForPrice-p<0?(ledForPrice-p)+NUMBER_OF_CLOCK_LEDS:ledForPrice-p);
				if (pp % 10 == 0)
				{
					float price;
					// Show zero prices when there is no price yet
					if (this.currentPrice<=0) {
						price=0;
					} else {
						price = this.currentPrice - p * clockData.getStepValue();
						// For p of 80 or more, the label gets (100 - p) steps above the current
						// price. For example, at led 50 with price 3.50 and step 0.01, p 90 gives
						// label 60 the value 3.50 - 0.90 + 1.00 = 3.60.
						if (p >= 80) price += clockData.getStepValue()*NUMBER_OF_CLOCK_LEDS;
					}
					if (clockPriceLabels.length > pp/10 && pp/10>0) clockPriceLabels[pp/10].setText(getDecimalString(price));
				}
			}
		}

		// Update the led on the clock, but only if the led has changed.
		if (ledForPrice != currentLedOn || clockLeds[currentLedOn].getCurrentType() != ledTypeForPrice)
		{
			selectClockLed(ledForPrice, ledTypeForPrice);
			indicator.setPosition(ledForPrice);

			calculateIfLastPriceIndicatorShouldBeShown();
		}
	}

	private int getLedForPrice(float price)
	{
		// Computes round(price / step) mod 100; for example 3.47 with step 0.01 gives 347 % 100 =
		// 47. A negative price gives a negative remainder in Java.
		return Math.round(price * 1000 / (clockData.getStepValue() * 1000)) % NUMBER_OF_CLOCK_LEDS;
	}
	
	private float calculateClockPrice(long currentRunningTime)
	{
		float currentPrice = this.currentPrice;

		// Example: start delay 2000 ms and 2350 ms elapsed give 350 ms; with a step delay of 100
		// that is 3 steps below the start price.
		this.currentRunningTime = currentRunningTime - clockData.getStartDelay();
		if (this.currentRunningTime > 0)
		{
			if (minimumPriceReached)
			{	
				// If the price has reached the minimum price (or further)

				// Only go below the stop price once the full run time plus the stop delay has passed
				long lowest_step_delay=clockData.getStopDelay()+ (Math.round((clockData.getStartPrice() - clockData.getStopPrice()) / clockData.getStepValue())*clockData.getStepDelay());
				if (this.currentRunningTime > lowest_step_delay)
				{
					// One step below the stop price, which makes update() stop the clock.
					currentPrice = clockData.getStopPrice() - clockData.getStepValue();
				}
			}
			else
			{
				// If the price is above the minimum price (or equal)
				int numberOfSteps = (int) Math.floor(this.currentRunningTime / clockData.getStepDelay());
				if (numberOfSteps > 0)
				{
					currentPrice = clockData.getStartPrice() - numberOfSteps * clockData.getStepValue();
				}
			}

			// Round the current price
			currentPrice = Utilities.roundDecimals(currentPrice, clockData.getPriceDecimals());
		}

		//update events used now for the tempo UI are each 10ms, so truncate that here.
		this.currentRunningTime/=10;

		return currentPrice;
	}
	
	/**
	 * Labels use one decimal fewer than the price, with a minimum of 0, and negative values show
	 * as 0.
	 */
	private String getDecimalString(float price)
	{
		int decimals;
		if(clockData.getPriceDecimals() <= 0)
		{
			decimals = 0;
		}
		else
		{
			decimals = clockData.getPriceDecimals() - 1;
		}

		// Round the price
		price = Utilities.roundDecimals(price, decimals);

		return Utilities.formatFloat(price < 0 ? 0 : price, decimals, true, true);
	}

	public void setListener(ClockRunListener listener)
	{
		this.listener = listener;
	}
	
	public void stop()
	{
		clockRunning = false;
		clockTimerRunnable = null;
		clockTimerHandler.removeCallbacksAndMessages(null);
	}
	
	public void setInterventionPrice(float interventionPrice)
	{
		this.interventionPrice = interventionPrice;
	}
	
	public boolean isRunning()
	{
		return clockRunning;
	}
	
	public boolean isLowerThanInterventionPrice()
	{
		return isLowerThanInterventionPrice;
	}
	
	public void setLowerThanInterventionPrice(boolean value)
	{
		isLowerThanInterventionPrice = value;
	}
	
	public long getCurrentRunningTime()
	{
		return currentRunningTime;
	}
	
	public void setOnClockTouchListener(OnTouchListener listener)
	{
		buyButton.setOnTouchListener(listener);
	}
	
	public float getCurrentPrice()
	{
		return currentPrice;
	}
	
	public void setBuyer(String buyerName)
	{
		// buyerName must not be null.
		buyerNameText.setText(buyerName.trim());
	}
	
	public void setBuyerCountry(String buyerCountry)
	{
		if (buyerCountry != null && !buyerCountry.isEmpty())
		{
			amountBoughtText.setText(buyerCountry);
			amountBoughtText.setBackgroundResource(R.color.colorPrimaryDark);
		}
	}
	
	public void setChannel(String channel)
	{
		channelNameText.setText(channel);
	}
	
	public void setAmountBought(String amountBought)
	{
		amountBoughtText.setText(amountBought);
		amountBoughtText.setBackgroundResource((amountBought != null && amountBought.length() > 0 ? R.color.colorPrimaryDark : amountBoughtBackground));
	}
	
	public void setMainCurrency(String currency)
	{
		mainCurrency = currency;
	}
	
	public String getBuyerName()
	{
		return buyerNameText.getText().toString();
	}
	
	public int getClockHeight()
	{
		return clockHeight;
	}
	
	public float getConversionRate()
	{
		return conversionRate;
	}

	public void setAmountFieldBackground(int background)
	{
		// Resource ids of zero or below fall back to the default colour.
		amountBoughtBackground = (background > 0 ? background : R.color.colorPrimaryDark);

		// Applied at once only when the current price text is empty.
		if(currentPriceText.getText() != null && currentPriceText.getText().length() == 0)
		{
			amountBoughtText.setBackgroundResource(amountBoughtBackground);
		}
	}

	public void setAuctionSettings(String preferredCurrency, float priceUpliftPercentage, float priceUpliftPerWeightUnit)
	{
		this.preferredCurrency = preferredCurrency;
		this.priceUpliftPercentage = priceUpliftPercentage;
		this.priceUpliftPerWeightUnit = priceUpliftPerWeightUnit;

		// Determine the conversion rate
		conversionRate = (!mainCurrency.contentEquals("") && preferredCurrency != null ? (float) Session.getInstance().getConversionRate(preferredCurrency, mainCurrency) : 1f);

		// Show or hide the currency conversion price indicator
		if(!(priceUpliftPerWeightUnit > 0) && !(priceUpliftPercentage > 0) &&
				(preferredCurrency == null || preferredCurrency.contentEquals("") || mainCurrency.contentEquals("") || preferredCurrency.equals(mainCurrency)))
		{
			currentAlteredCurrencyPriceText.setVisibility(INVISIBLE);
		}
		else
		{
			currentAlteredCurrencyPriceText.setVisibility(VISIBLE);
		}
	}

	public void setChannelColor(String color)
	{
		if(color != null && color.length() > 0)
		{
			// Expects hex digits without '#'. Color.parseColor throws IllegalArgumentException on
			// other input.
			channelNameText.setTextColor(Color.parseColor(String.format("#%s", color)));
		}
		else
		{
			channelNameText.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
		}
	}

	public void setLastPrice(float lastPrice)
	{
		this.lastPrice = lastPrice;

		calculateIfLastPriceIndicatorShouldBeShown();
	}

	private void calculateIfLastPriceIndicatorShouldBeShown()
	{
		// Hidden first, so every early return below leaves it hidden.
		lastPriceIndicator.setVisibility(GONE);

		// The !(x > 0) form also returns for NaN.
		if(!(lastPrice > 0) || clockData == null)
		{
			return;
		}

		// Don't show the indicator for the last price if it's more than this number of leds
		final int MAX_LEDS_TO_SHOW_LAST_PRICE_MARKER = 20;

		// Calculate the price at which the max range will be roughly reached.
		float maxRangePrice = (MAX_LEDS_TO_SHOW_LAST_PRICE_MARKER * clockData.getStepValue()) + currentPrice;
		if(!(maxRangePrice > lastPrice))
		{
			return;
		}

		// Calculate the price at which the min range will be roughly reached. This is 4 * the max range leds
		float minRangePrice = currentPrice - ((MAX_LEDS_TO_SHOW_LAST_PRICE_MARKER * 4) * clockData.getStepValue());
		if(!(lastPrice > minRangePrice))
		{
			return;
		}

		// Put the indicator on the right led
		lastPriceIndicator.setPosition(getLedForPrice(lastPrice));
		lastPriceIndicator.setVisibility(VISIBLE);
	}

	public void reset(boolean showClockNumbers)
	{
		stop();

		buyerNameText.setText("");
		channelNameText.setText("");
		amountBoughtText.setText("");
		currentPriceText.setText("");
		amountBoughtText.setBackgroundResource(R.color.colorPrimaryDark);
		currentAlteredCurrencyPriceText.setText("");
		selectClockLed(0, ClockLedView.Type.SELECTED_DEFAULT);
		indicator.setPosition(0);
		lastPriceIndicator.setVisibility(INVISIBLE);
		this.priceUpliftPercentage = 0;
		this.priceUpliftPerWeightUnit = 0;
		this.lastPrice = 0;

		// Set the price labels on the clock
		for (TextView clockPriceLabel : clockPriceLabels)
		{
			// Without clock data, 1 decimal is used.
			clockPriceLabel.setText(showClockNumbers == true ? Utilities.formatFloat(0, clockData != null ? clockData.getPriceDecimals() : 1, true, true) : "");
		}
	}

	/**
	 * Leaves the channel, led and price labels as they are.
	 */
	public void clearInner()
	{
		stop();

		buyerNameText.setText("");
		amountBoughtText.setText("");
		currentPriceText.setText("");
		amountBoughtText.setBackgroundResource((amountBoughtBackground > 0 ? amountBoughtBackground : R.color.colorPrimaryDark));
		currentAlteredCurrencyPriceText.setText("");
	}

	public void clearBuyer()
	{
		buyerNameText.setText("");
		amountBoughtText.setText("");
		amountBoughtText.setBackgroundResource((amountBoughtBackground > 0 ? amountBoughtBackground : R.color.colorPrimaryDark));
	}

	public interface ClockRunListener
	{
		void clockStopped(float currentPrice, boolean isLowerThanInterventionPrice);
	}
}
