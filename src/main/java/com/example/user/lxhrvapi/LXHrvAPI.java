/*
 * Computes heart-rate-variability measures from a one-minute series of heartbeat intervals in
 * milliseconds, held 1-based in HBI[1..MaxNum_HBI]. HRV_Analysis_for_One_Min drives it: FaultHBI
 * screens for large jumps between neighbouring intervals, and Correction_HBI pulls outlying pairs
 * toward a four-sample running mean in place. HRV_FrequencyAnalysis then resamples the series
 * evenly, runs a 256-point FFT and grades band powers, and Histo_HRVIndex builds an interval
 * histogram and index. Results stay in instance fields that GetHrvResult and GetHistogram copy
 * out, so those must follow an analysis call. The running-mean buffer and the pair-correction
 * values are static, so all instances share them.
 */
package com.example.user.lxhrvapi;

public class LXHrvAPI {

    private float  mf_pi = 3.14159f;
    private int    mi_num_fft=256;
    /**
     * Both FFT arrays hold 257 floats because fft works 1-based on indices 1..256; index 0 is
     * written by IsoSample and the normalization loop but is never transformed.
     */
    float[] fft_data_re = new float[mi_num_fft+1];
    float[] fft_data_im = new float[mi_num_fft+1];
    int VLF=0;
    int LF=0;
    int HF=0;
    int TP=0;
    int LF_R;
    /**
     * Each *_Decision field is a 0..4 grade set from fixed thresholds, except
     * TotalStress_100stage_Decision, which GetHrvResult holds to 1..99.
     */
    int LF_R_Decision=0;
    int LF_Decision=0;
    int HF_Decision=0;
    int TP_Decision=0;
    int AcuteStress_Decision=0;
    int ChronicStress_Decision=0;
    int TotalStress_100stage_Decision=0;
    /**
     * 225 bins of 8 ms cover intervals in (200, 2000] ms; slot 225 of each histogram array is
     * never written.
     */
    int total_bin=225;
    int[] Histogram = new int[total_bin+1];
    int[] smHistogram = new int[total_bin+1];
    int HRV_Index=0;
    int HRV_Index_Decision=0;
    /**
     * These start at 100 and change only when a bin qualifies, so a run with no interval in range
     * keeps the previous values.
     */
    int  MaxHisto_idx=100;
    int  AvgHisto_idx=100;
    long HBI_SUM=0;
    int  HBI_AVG=0;
    int  BPM_AVG=0;
    int  BPM_AVG_Decision=0;
    int  Type;

    /**
     * Needs MaxNum_HBI of at least 1, since the long division by it throws on zero. BPM_AVG is the
     * beat count plus one, times 100, which reads as beats per minute because the record spans one
     * minute; e.g. 71 intervals give 7200, grade 2.
     */
    public void   Histo_HRVIndex(int[] HBI, int MaxNum_HBI)
    {
        int   histo_idx=0;
        int   hbi_idx=0;
        int   count_hb=0;
        int   time_start;
        int   time_end;
        int   MaxHistoNum=0;
        int   sm_idx=0;
        int   sm_sum=0;

        int   sm_MaxHistoNum=0;
        int   sm_MaxNum_HBI=0;

        HBI_SUM=0;
        for(hbi_idx=1;hbi_idx<=MaxNum_HBI;hbi_idx++)
        {
            HBI_SUM+=HBI[hbi_idx];
        }
        HBI_AVG=(int)(HBI_SUM/MaxNum_HBI);
        BPM_AVG=(MaxNum_HBI+1)*100;

        if(BPM_AVG<5588)
        {
            BPM_AVG_Decision=0; // 0~56
        }
        else if(BPM_AVG<6461)
        {
            BPM_AVG_Decision=1; // 57~64
        }
        else if(BPM_AVG<8207)
        {
            BPM_AVG_Decision=2; // 65~81
        }
        else if(BPM_AVG<9080)
        {
            BPM_AVG_Decision=3; // 82~90
        }
        else 
        {
            BPM_AVG_Decision=4; // 91 ~ 
        }

        // 8 ms bins starting at 200 ms
        for(histo_idx=0;histo_idx<total_bin;histo_idx++)
        {
            time_start=200+histo_idx*8;
            time_end=time_start+8;
            count_hb=0;
            for(hbi_idx=1;hbi_idx<=MaxNum_HBI;hbi_idx++)
            {
                // Bins are open at the start and closed at the end: 803 ms lands in bin 75, (800,
                // 808], and exactly 800 ms in bin 74.
                if((HBI[hbi_idx]>time_start)&&(HBI[hbi_idx]<=time_end))
                {
                    count_hb++;
                }
            }
            Histogram[histo_idx]=count_hb;
            // Strict comparison keeps the earliest bin when several share the peak count.
            if(Histogram[histo_idx]>MaxHistoNum)
            {
                MaxHistoNum=Histogram[histo_idx];
                MaxHisto_idx=histo_idx;
            }
            if((HBI_AVG>time_start)&&(HBI_AVG<=time_end))
            {
                AvgHisto_idx=histo_idx;
            }
        }
        

        // HRV Smooth
        smHistogram[0]=Histogram[0];
        smHistogram[1]=Histogram[1];
        smHistogram[2]=Histogram[2];
        smHistogram[224]=Histogram[224];
        smHistogram[223]=Histogram[223];
        smHistogram[222]=Histogram[222];

        // The loop covers bins 3..222, so only bins 0-2 and 223-224 keep raw counts; 224 is
        // total_bin-1 written out.
        for (sm_idx=3;sm_idx<223;sm_idx++)  {
            // weighted 1-2-3-2-1 moving average
            sm_sum=3*Histogram[sm_idx]+2*Histogram[sm_idx-1]+2*Histogram[sm_idx+1]+Histogram[sm_idx-2]+Histogram[sm_idx+2];
            // Integer division by the weight total 9 truncates, so sparse bins vanish: counts
            // 0,0,3,0,0 smooth to 0,0,1,0,0, since the centre gets 9/9=1 and its neighbours 6/9=0.
            smHistogram[sm_idx]=sm_sum/9;
        }

        sm_MaxNum_HBI=0;
        sm_MaxHistoNum=0;
        for(sm_idx=0;sm_idx<total_bin;sm_idx++)
        {
            if(smHistogram[sm_idx]>sm_MaxHistoNum)
            {
                sm_MaxHistoNum=smHistogram[sm_idx];
            }
            sm_MaxNum_HBI+=smHistogram[sm_idx];
        }
        // HRV_Index is the smoothed total over the tallest smoothed bin, times 100; when every
        // smoothed bin is 0 it keeps its previous value. E.g. total 60 and peak 5 give 1200, which
        // grades 3.
        if(sm_MaxHistoNum!=0)
        {
            HRV_Index=100*sm_MaxNum_HBI/sm_MaxHistoNum;
        }
        if(HRV_Index<334)
        {
            HRV_Index_Decision=0; // 0 ~ 3.33
        }
        else if(HRV_Index<604)
        {
            HRV_Index_Decision=1; // 3.34~6.03
        }
        else if(HRV_Index<=1144)
        {
            HRV_Index_Decision=2; // 6.04~11.44
        }
        else if(HRV_Index<=1414)
        {
            HRV_Index_Decision=3; // 11.45~14.14
        }
        else
        {
            HRV_Index_Decision=4; // 14.15 ~
        }

    }
    //******************************************
   // iso sample processing
   public void   IsoSample(int[] HBI, int MaxNum_HBI, int measuretime_sec, int tot_datanum)
   {
       int hbi_increase=0;
       int iso_idx=0;

               
       int   count_sub=0;
       float delT_ms;
       float slope=0.0f;
       // Resamples the intervals onto tot_datanum evenly spaced times over measuretime_sec,
       // filling fft_data_re[1..tot_datanum]; with 60 s and 256 points the step is 60000/255,
       // about 235.29 ms. Time runs along the cumulative intervals with beat 1 at time 0, so beat
       // k sits at HBI[2]+...+HBI[k]. Needs MaxNum_HBI and tot_datanum of at least 2.
       float isodelT_ms=(float)(measuretime_sec*1000)/(tot_datanum-1);
       float accumsum_HBI=0.0f;
       float accumsum_HBI_Prev=0.0f;

       fft_data_re[0]=HBI[1];
       fft_data_re[1]=HBI[1];
       hbi_increase=2;
       accumsum_HBI+=HBI[2];
       accumsum_HBI_Prev=0.0f;
       // Slope is the change in interval per millisecond across the current segment, whose length
       // is the later interval; e.g. HBI[1]=800 and HBI[2]=1000 give 0.2.
       slope=(float)(HBI[2]-HBI[1])/HBI[2];
       count_sub=0;
       for(iso_idx=1;iso_idx<tot_datanum;iso_idx++)
       {
           // A sample inside the current segment is interpolated; with the numbers above, samples
           // 1-4 come out 847.06, 894.12, 941.18 and 988.24, and sample 5 at 1176.5 ms lies past
           // 1000 and advances the segment.
           if((iso_idx*isodelT_ms)<=accumsum_HBI)
           {
            count_sub++;
            if(count_sub==1)
            {
             // The first sample in a segment is measured from the segment start; later ones step
             // one isodelT_ms on from the previous sample.
             delT_ms=(iso_idx*isodelT_ms)-accumsum_HBI_Prev;
             fft_data_re[iso_idx+1]=HBI[hbi_increase-1]+(slope*delT_ms);
            }
            else
            {
             fft_data_re[iso_idx+1]=fft_data_re[iso_idx]+(slope*isodelT_ms);
            }
            // error handling
            if(slope>0) {
             if(fft_data_re[iso_idx+1]>HBI[hbi_increase]) fft_data_re[iso_idx+1]=HBI[hbi_increase];
            }
            else if(slope<0) {
             if(fft_data_re[iso_idx+1]<HBI[hbi_increase]) fft_data_re[iso_idx+1]=HBI[hbi_increase];
            }
           }
           else
           {
            hbi_increase++;
            // Past the last interval, every remaining sample is held at that interval's value.
            if(hbi_increase>MaxNum_HBI) {

                for(int idx=iso_idx;idx<tot_datanum;idx++)
                fft_data_re[idx+1]=HBI[MaxNum_HBI];

                iso_idx=tot_datanum;
                break;
            }

            // Decrementing retries the same sample time against the next segment, so one sample
            // can advance past several segments shorter than isodelT_ms.
            iso_idx--;
            accumsum_HBI_Prev=accumsum_HBI;
            accumsum_HBI+=HBI[hbi_increase];
            slope=(float)(HBI[hbi_increase]-HBI[hbi_increase-1])/HBI[hbi_increase];
            count_sub=0;
            delT_ms=0.0f;
           } 
       }


   }
    //****************************************
    public   int  fftfloat_cumsumlog(int start_idx, int end_idx)
    {
        float  sum=0.0f;
        float  bin_power=0;
        int    fft_idx;

        
        // get VLF,LF,HF power
        sum=0.0f;
        // Sums re²+im² over bins start_idx..end_idx inclusive, the two end bins weighted 1 and
        // inner bins 2, and returns 100 times the natural log truncated, i.e. hundredths of log
        // power. A zero sum gives log 0, -Infinity, which the int cast turns into
        // Integer.MIN_VALUE.
        for(fft_idx=start_idx;fft_idx<=end_idx;fft_idx++)
        {
             bin_power=(fft_data_re[fft_idx]*fft_data_re[fft_idx])+(fft_data_im[fft_idx]*fft_data_im[fft_idx]);
             if((fft_idx!=start_idx)&&(fft_idx!=end_idx)) bin_power*=2;
             sum+=bin_power;
        }

        return((int)(100.0*Math.log(sum)));

    }
    //****************************************

    public void fft(float[] aa_re,float[] aa_im,int nn )  {
        // In-place radix-2 FFT over 1-based arrays: aa_re and aa_im hold nn points at indices
        // 1..nn, so each needs length nn+1, and nn must be a power of two for the bit-reversal and
        // butterfly loops to pair every index. A negative nn flips the exponent sign for the
        // inverse direction; neither direction scales the output.
        int i,m,j,le,initial_k,kpair;
        float tempr,temp_im,u_re,u_im,w_re,w_im;
        int sign=1;

        if(nn<0)  {
            sign=-1;
            nn=-nn;
        }

        // Puts elements into bit-reversed order; j tracks the reversed partner of i, and each pair
        // is swapped once, when j>i.
        j=1;

        for(i=1;i<nn;++i)  {
            if(j>i) {
                tempr=aa_re[j];
                aa_re[j]=aa_re[i];
                aa_re[i]=tempr;
                tempr=aa_im[j];
                aa_im[j]=aa_im[i];
                aa_im[i]=tempr;
            }
            m=nn/2;
            while(j>m) {
                j-=m;
                m=m/2;
            }

            j+=m;
        }

        // le doubles at the top of each pass, so stages run le = 2, 4, ..., nn and the test
        // le<=nn/2 still admits the final stage.
        for(le=1;le<=(nn/2);) {
            le=le*2;
            u_re=1.0f;
            u_im=0.0f;
            // w is the stage's twiddle step e^(-i·sign·2π/le), built from the float approximation
            // mf_pi; u starts at 1 and is multiplied by w after each butterfly column.
            w_re=(float)(Math.cos((sign * 2.0f * mf_pi)/le));
            w_im=(float)(-Math.sin((sign * 2.0f * mf_pi)/le));

            for(initial_k=1;initial_k<=(le/2);++initial_k) {
                for(int k=initial_k;k<=nn;k+=le) {
                    // kpair never passes nn, since k stays at most nn-le+le/2.
                    kpair = k +(le/2);
                    tempr=u_re*aa_re[kpair]-u_im*aa_im[kpair];
                    temp_im=u_re*aa_im[kpair]+u_im*aa_re[kpair];
                    aa_re[kpair]=aa_re[k]-tempr;
                    aa_im[kpair]=aa_im[k]-temp_im;
                    aa_re[k]+=tempr;
                    aa_im[k]+=temp_im;
                }

                tempr=u_re*w_re-u_im*w_im;
                temp_im=u_re*w_im+u_im*w_re;
                u_re = tempr;
                u_im = temp_im;
            }
        }
    }
    //****************************************
    public void  HRV_FrequencyAnalysis(int[] HBI, int MaxNum_HBI,int measuretime_sec)
    {
        int idx;
        IsoSample(HBI,MaxNum_HBI,60,mi_num_fft);

        // data normalization
        for(idx=0;idx<=mi_num_fft;idx++)
        {
         // Dividing by 256 scales the samples before the transform; the imaginary part is cleared
         // because the input is real and the arrays keep values from earlier runs.
         fft_data_re[idx]=fft_data_re[idx]/mi_num_fft;
         fft_data_im[idx]=0.0f;
        }
        // fft process
        fft(fft_data_re,fft_data_im,mi_num_fft);
        // fft bin limits of the VLF, LF and HF bands
        int VLF_Low_fftidx=2;
        // With 256 samples 60000/255 ms apart, 1-based bin k sits at (k-1)·255/(60·256) Hz, about
        // 0.0166 Hz per bin, so bins 4, 10 and 25 lie near 0.05, 0.15 and 0.40 Hz.
        int VLF_LF_fftidx =4;
        int LF_HF_fftidx  =10;
        int HF_High_fftidx=25;



        // Bin 10 counts toward both LF and HF, and TP spans bins 2..25, so TP comes from its own
        // sum rather than from LF and HF.
        LF=fftfloat_cumsumlog(VLF_LF_fftidx, LF_HF_fftidx);
        HF=fftfloat_cumsumlog(LF_HF_fftidx, HF_High_fftidx);

        TP=fftfloat_cumsumlog(VLF_Low_fftidx, HF_High_fftidx);
        // LF_R is LF's share of LF+HF in tenths of a percent, taken on the log values; e.g. LF=450
        // and HF=500 give 473, grading LF_R 2 and acute stress 0. LF+HF equal to zero throws
        // ArithmeticException.
        LF_R=(int)((1000 * (long)LF)/(LF+HF));

        //********************** Decision Area
        // Decision Output
        if(LF_R <375){
            LF_R_Decision = 0;
        }
        else if(LF_R <430){
            LF_R_Decision = 1;
        }
        else if(LF_R <540){
            LF_R_Decision = 2;
        }
        else if(LF_R <595){
            LF_R_Decision = 3;
        }
        else {
            LF_R_Decision = 4;
        }

        if(LF <244){
            LF_Decision = 0;
        }
        else if(LF <359){
            LF_Decision = 1;
        }
        else if(LF <=589){
            LF_Decision = 2;
        }
        else if(LF <=704){
            LF_Decision = 3;
        }
        else {
            LF_Decision = 4;
        }

        if(HF <298){
            HF_Decision = 0;
        }
        else if(HF <400){
            HF_Decision = 1;
        }
        else if(HF <=604){
            HF_Decision = 2;
        }
        else if(HF <=706){
            HF_Decision = 3;
        }
        else {
            HF_Decision = 4;
        }

        if(TP <426){
            TP_Decision = 0;
        }
        else if(TP <516){
            TP_Decision = 1;
        }
        else if(TP <=696){
            TP_Decision = 2;
        }
        else if(TP <=786){
            TP_Decision = 3;
        }
        else {
            TP_Decision = 4;
        }

        //******************** Accute Stress
        AcuteStress_Decision = 0;
        // Acute stress looks only at LF_R, reaching grade 1 at 513 and 4 at 595.
        if(LF_R < 513){
            AcuteStress_Decision = 0;
        }
        else if(LF_R < 540){
            AcuteStress_Decision = 1;
        }
        else if(LF_R < 567){
            AcuteStress_Decision = 2;
        }
        else if(LF_R < 595){
            AcuteStress_Decision = 3;
        }
        else {
            AcuteStress_Decision = 4;
        }

        //******************** Chronic Stress
        if(TP < 381){
            ChronicStress_Decision = 4;
        }
        else if(TP < 426){
            ChronicStress_Decision = 3;
        }
        else if(TP < 471){
            ChronicStress_Decision = 2;
        }
        else if(TP < 516){
            ChronicStress_Decision = 1;
        }
        else {
            ChronicStress_Decision = 0;
        }
    }

    //*******************************
    public void  GetHrvResult(float[] result_ay)
    {
        // 1. data duration, 2. TP, 3. HF, 4. LF, 5. LF_R, 6. HRV_Index, 7. BPM, 8~13. decisions, 14. total stress
        result_ay[1]=3; // data duration
        // result_ay is 1-based and needs at least 15 slots; the scaling turns the log values back
        // into natural-log units and LF_R into percent.
        result_ay[2]=TP*0.01f; //TP value
        result_ay[3]=HF*0.01f; //HF value
        result_ay[4]=LF*0.01f; //LF value
        result_ay[5]=LF_R*0.1f; //LF_R value
        result_ay[6]=HRV_Index*0.01f;
        result_ay[7]=BPM_AVG/100.0f;
        result_ay[8]=TP_Decision;
        result_ay[9]=HF_Decision;
        result_ay[10]=LF_Decision;
        result_ay[11]=LF_R_Decision;
        result_ay[12]=HRV_Index_Decision;
        result_ay[13]=BPM_AVG_Decision;

        float  mf_HF = HF * 0.01f;
        // HF share in percent, the complement of LF_R; LF_R=473 gives 52.7.
        float  mf_HF_R = 100.0f - LF_R * 0.1f;

        // Each is a T-score, 50 plus 10 per spread unit away from a fixed centre: HF_R 52.7 gives
        // about 52.18 and HF 5.00 about 49.80, averaging 50.99, so the total becomes (int)49.01 =
        // 49.
        float  HF_R_T_Score = 50.0f + 10.0f * (mf_HF_R - 51.5f)/5.5f;
        float  HF_T_Score = 50.0f + 10.0f * (mf_HF - 5.02f)/1.02f;

        float  mf_total_avr = (HF_R_T_Score + HF_T_Score)/2.0f;
        TotalStress_100stage_Decision=(int)(100.0f - mf_total_avr);

        // The cast truncates toward zero; the result is then held to 1..99.
        if(TotalStress_100stage_Decision <1) {
            TotalStress_100stage_Decision =1;
        }
        if(TotalStress_100stage_Decision >99) {
            TotalStress_100stage_Decision =99;
        }

        result_ay[14]= TotalStress_100stage_Decision; //TOTAL Stress

    }
    //*******************************
    public void  GetHistogram(float[] histo_x_ms_ay, float[] histo_y_ay)
    {
        int sm_idx;

         // Writes 1-based: slot i+1 gets bin i's centre, e.g. bin 75 at 804 ms, and its smoothed
         // count, so both arrays need 226 slots.
         for(sm_idx=0;sm_idx<total_bin;sm_idx++)
         {
          histo_x_ms_ay[sm_idx+1]=(200+(sm_idx*8)+4);
          histo_y_ay[sm_idx+1]=smHistogram[sm_idx];
         }


    }
    //***********************************
    static int[] ibuf = new int[5];
    /**
     * The running-mean buffer and its cursors are static, so every instance and call shares them;
     * only four of the five slots are used.
     */
    static int   buf_idx=0;
    static int   count_init=0;

    /**
     * Returns the integer mean of the samples given since the last reset, up to the latest four;
     * init==1 resets the count and cursor without clearing ibuf. E.g. 800, 820, 780 give 800;
     * adding 840 gives 3240>>2 = 810; then 900 overwrites slot 0 and gives 835.
     */
    int MA_4Sample(int sample, int init)
    {
        int sum;
        int i;

        if(init==1)
        {
            count_init=0;
            buf_idx=0;
            return 0;
        }
        ibuf[buf_idx]=sample;
        count_init++;
        if(count_init> 3) count_init=4;
        sum=0;
        for(i=0;i<count_init;i++)
        {
            sum=sum+ibuf[i];
        }
        buf_idx++;
        if(buf_idx>3) buf_idx=0;

        if(count_init < 4) {
            return (sum/count_init);
        } else {
            return (sum>>2);
        }

    }
    //*********************************
    int FaultHBI(int[] HBI, int MaxNum_HBI)
    {
        int i;
        int fault_count=0;
        // Counts neighbouring pairs whose change exceeds 35% of the larger interval. A single
        // outlying interval raises both the pair before and after it, so counts above 1 are
        // halved; e.g. 800, 1300, 800 gives two jumps of 38.5%, reported as 1.
        for(i=1;i<MaxNum_HBI;i++)
        {

            if( HBI[i] <= HBI[i+1]){
                if( ((100.0f * HBI[i+1]) - (100.0f * HBI[i]))/HBI[i+1] > 35.0f)
                {
                  fault_count++;
                }
            }
            if( HBI[i] > HBI[i+1]){
                if(((100.0f * HBI[i]) - (100.0f * HBI[i+1]))/HBI[i] > 35.0f) {
                  fault_count++;
                }
            }
        }

        if(fault_count > 1) fault_count = fault_count/2; 
        return fault_count;
    }
    //*********************************
    static int CheckTwoHBI_smaller=0;
    /**
     * Shared input and output for CheckTwoHBI: the caller loads a pair into these two fields and
     * reads the pulled values back.
     */
    static int CheckTwoHBI_larger=0;
    /**
     * Pulls the pair toward m_avr with new = (W·m_avr + old)/(W+1) in integer arithmetic, W being
     * CorrectWeight; first the value farther from m_avr moves, then any value still at least 100
     * ms away moves again. E.g. m_avr 800 with 800 and 1300: 1300 becomes 9300/11 = 845, both are
     * then within 100, and nothing more changes.
     */
    void CheckTwoHBI(int hbi_idx, int m_avr)
    {        
        if(Math.abs(m_avr - CheckTwoHBI_smaller) > Math.abs(m_avr - CheckTwoHBI_larger) ) {
            CheckTwoHBI_smaller = (CorrectWeight*m_avr+CheckTwoHBI_smaller)/(CorrectWeight+1);
        } else {
            CheckTwoHBI_larger = (CorrectWeight*m_avr+CheckTwoHBI_larger)/(CorrectWeight+1);
        }

        if( (Math.abs(m_avr - CheckTwoHBI_smaller) >= 100)&&(Math.abs(m_avr - CheckTwoHBI_larger) >= 100)) {
            CheckTwoHBI_smaller = (CorrectWeight*m_avr+CheckTwoHBI_smaller)/(CorrectWeight+1);
            CheckTwoHBI_larger  = (CorrectWeight*m_avr+CheckTwoHBI_larger)/(CorrectWeight+1);
        }

        else if( (Math.abs(m_avr - CheckTwoHBI_smaller) >= 100)&&(Math.abs(m_avr - CheckTwoHBI_larger) < 100 )) {
            CheckTwoHBI_smaller = (CorrectWeight*m_avr+CheckTwoHBI_smaller)/(CorrectWeight+1);
        }
        else if( (Math.abs(m_avr - CheckTwoHBI_smaller) < 100)&&(Math.abs(m_avr - CheckTwoHBI_larger) >= 100 )) {
            CheckTwoHBI_larger = (CorrectWeight*m_avr+CheckTwoHBI_larger)/(CorrectWeight+1);
        }

    }
    //*********************************
    void Correction_HBI(int[] HBI, int MaxNum_HBI)
    {
        int i;
        int base_idx=1;
        int first, second;
        int ma4HBI=0;
        int init_count=0;
        int stop_idx=0;

        // Zeroes the buffer and resets the mean, then seeds it with the first interval of each of
        // the first four neighbouring pairs that change by less than 25% of the larger.
        ibuf[0]=0;
        ibuf[1]=0;
        ibuf[2]=0;
        ibuf[3]=0;
        MA_4Sample(0,1);

        for(base_idx=1;base_idx<MaxNum_HBI;base_idx++)
        {
            first=HBI[base_idx];
            second=HBI[base_idx+1];
            if(first<=second)
            {
                    if( (100.0f*second-100.0f*first)/second <25.0f)
                    {
                        ma4HBI=MA_4Sample(first,0);
                        init_count++;
                    }
            }
            else
            {
                if( (100.0f*first-100.0f*second)/first <25.0f)
                {
                    ma4HBI=MA_4Sample(first,0);
                    init_count++;
                }
            }
            // If fewer than four stable pairs exist, stop_idx stays 0 and ma4HBI is the mean of
            // those found, or 0 if none.
            if(init_count>3)
            {
                stop_idx=base_idx;
                break;
            }
        }

        // restart the average from the first beats when the stable start was found late
        if( (stop_idx!=3) && (stop_idx>=(MaxNum_HBI/2)) )
        {
            // Reseeding with HBI[1..4] overwrites all four slots, since the reset puts the cursor
            // back at slot 0.
            MA_4Sample(0,1);
            for(i=1;i<=4;i++) {
               ma4HBI=MA_4Sample(HBI[i],0);
            }  
        }

        // Second pass, in place on the caller's array: any pair changing by more than 20% is
        // pulled through CheckTwoHBI, and the corrected value then feeds the mean, so corrections
        // carry into the next pair, whose first value is this pair's corrected second.
        for(base_idx=1;base_idx<MaxNum_HBI;base_idx++)
        {
            first=HBI[base_idx];
            second=HBI[base_idx+1];
            if(first<=second) 
            {
                if( (100.0f*second-100.0f*first)/second >20.0f)
                {
                    CheckTwoHBI_smaller=first;
                    CheckTwoHBI_larger=second;
                    CheckTwoHBI(base_idx,ma4HBI);
                    // Writing back by role keeps the original order of the two, smaller stays
                    // where the smaller was.
                    HBI[base_idx]=CheckTwoHBI_smaller;
                    HBI[base_idx+1]=CheckTwoHBI_larger;
                }
            }
            else 
            {
                if( (100.0f*first-100.0f*second)/first >20.0f) 
                {
                    CheckTwoHBI_smaller=second;
                    CheckTwoHBI_larger=first;
                    CheckTwoHBI(base_idx,ma4HBI);
                    HBI[base_idx]=CheckTwoHBI_larger;
                    HBI[base_idx+1]=CheckTwoHBI_smaller;
                }
            }

            ma4HBI=MA_4Sample(HBI[base_idx],0);
        }
    }
    //*********************************
    private int    FAULT_HBI_REF = 5;
    public void Set_Fault_HBI_Ref (int mi_Fault_HBI_Ref){
        FAULT_HBI_REF = mi_Fault_HBI_Ref;
    }

    /**
     * Pull weight for CheckTwoHBI; the default 10 moves a value 10/11 of the way to the mean.
     */
    private int    CorrectWeight = 10;
    public void Set_Fault_HBI_CorrectWeight (int mi_CorrectWeight){
        CorrectWeight = mi_CorrectWeight;
    }

    /**
     * Returns -1 and leaves every result from the previous run when the fault count exceeds
     * FAULT_HBI_REF; otherwise returns 1 after correcting HBI in place and running both analyses,
     * which therefore see the corrected intervals.
     */
    public int HRV_Analysis_for_One_Min(int[] HBI, int MaxNum_HBI)
    {
        int mi_state = 1;
        if(this.FaultHBI(HBI, MaxNum_HBI) > FAULT_HBI_REF) {
            mi_state = -1;
        } else {
            this.Correction_HBI(HBI, MaxNum_HBI); 
            this.HRV_FrequencyAnalysis(HBI, MaxNum_HBI,60);
            this.Histo_HRVIndex(HBI, MaxNum_HBI);
            
        }
        
        return mi_state;
    }
    //*********************************

}
