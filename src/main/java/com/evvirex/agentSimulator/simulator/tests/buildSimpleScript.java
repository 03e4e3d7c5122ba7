/*
 * Writes a synthetic tuple script with one line every 30 seconds over the next eight hours. Each
 * line carries a random value for endpoint 1 or 2, and values are scaled up during a 20-minute
 * window that starts two hours in. The fixed seed makes each run produce the same sequence of
 * endpoints and values, and the lines themselves carry no time.
 */
package com.evvirex.agentSimulator.simulator.tests;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

public class buildSimpleScript {
   public static final String TUPLE_TEMPLATE = "@@0@@,30000,TUPLE,-1,1,23,27,<30=petstore><189=PHI,190=PHI,191=PHI,192=PHI,193=PHI,194=PHI,195=PHI,174=PHI,196=@@1@@>";

   private static Random random = new Random(176843L);

   // the multiplier applied to the value during the problem period
   private static double problemMultiplier = 2.34;
   private static final int ACTIVITY_CONST_TIME = 10 ;

   public static void main(String[] args) throws IOException {
      try
      {
         // The calendar is moved forward to take each bound and then moved back, so it ends at the
         // current time, where the loop starts.
         GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();
         calendar.add(Calendar.HOUR, 8);
         Date endTime = calendar.getTime();
         calendar.add(Calendar.HOUR, -8);

         calendar.add(Calendar.HOUR, 2);
         Date problemStart = calendar.getTime();
         calendar.add(Calendar.MINUTE, 20);
         Date problemEnd = calendar.getTime();
         calendar.add(Calendar.MINUTE, -20);
         calendar.add(Calendar.HOUR, -2);


         FileOutputStream fos = new FileOutputStream("c:\\test");
         java.io.PrintWriter pw = new java.io.PrintWriter(fos);

         // Eight hours in 30-second steps gives 960 lines.
         while (calendar.getTime().before(endTime)) {
            Date now = calendar.getTime();
            Double value = random.nextDouble()*10;
            // The value is in [0, 10), and inside the window it can reach 23.4. Both comparisons
            // are strict, so a step that lands exactly on problemStart is not scaled.
            if (problemStart.before(now) && problemEnd.after(now)){
               value*=problemMultiplier;
            }
            // nextInt(2) gives 0 or 1, so epId is 1 or 2.
            int epId = random.nextInt(2) + 1;
            String tupleCmd = TUPLE_TEMPLATE.replace("@@0@@", epId +"");
            tupleCmd = tupleCmd.replace("@@1@@", value.toString());
            pw.println(tupleCmd);

            calendar.add(Calendar.SECOND, 30);
         }

         pw.flush();
         fos.flush();
         pw.close();
         fos.close();


      } catch (
              IOException e)
      {
         e.printStackTrace();
      }
   }
}
