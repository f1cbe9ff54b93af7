/*
 * Text field drawn like ruled paper: onDraw fills the background, rules horizontal lines one
 * line-height apart, then lets EditText draw the text over them with a left indent.
 */
package com.belletor.dialer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

public class LinedEditText extends EditText {
  private Paint linePaint; 
  private float margin;    
  private int paperColor; 
  
  public LinedEditText(Context context, AttributeSet attrs) { 
    super(context, attrs); 
    linePaint=new Paint();
  } 
  
  @Override
protected void onDraw(Canvas canvas) { 
    canvas.drawColor(paperColor); 
    int count = getLineCount(); 
    int ht = getHeight(); 
    int lh = getLineHeight();
    
    // Rules enough lines to fill the view even when the text is short; for example, height 500 and
    // line height 40 give 13 lines beneath the top rule.
    int visibleLines = (ht / lh)+1; 
    if(count < visibleLines){
      count = visibleLines; 
    }
    
    int baseline = getCompoundPaddingTop(); 
    canvas.drawLine(0,baseline,getRight(),baseline,linePaint);
    for (int i = 0; i < count; i++){ 
      baseline += lh; 
      canvas.drawLine(0,
                      baseline,
                      getRight(),
                      baseline,
                      linePaint);
    } 
    canvas.save(); 
    //Now set left margin and call parent to draw the text: 
    setPadding((int) margin + 10, 0, 0, 0);
    super.onDraw(canvas); 
    canvas.restore(); 
  } 
}
