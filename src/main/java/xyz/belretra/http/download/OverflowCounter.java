/*
 * Adds an overflow action to a bounded counter from MaxCounter, with each getter, setter, clone,
 * increment and assign taking the inherited lock. A null action reads as Stop. Copies take the
 * action from the source only when it is an OverflowCounter, and increment and assign carry it
 * over.
 */
package xyz.belretra.http.download;

import java.util.concurrent.locks.Lock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Счетчик, ограниченный сверху, с заданным действием при переполнении.
 * Поддерживает блокировку.
 */
public class OverflowCounter extends MaxCounter {
    private static final Logger logger = Logger.getLogger(OverflowCounter.class.getName());
    private static final java.util.logging.Level logLevel = logger.getLevel();
    private static final boolean isLogSevere =   logLevel==null ? true : logLevel.intValue()<=       Level.SEVERE.intValue();
    private static final boolean isLogWarning =  logLevel==null ? true : logLevel.intValue()<=      Level.WARNING.intValue();
    private static final boolean isLogInfo =     logLevel==null ? true : logLevel.intValue()<=         Level.INFO.intValue();
    private static final boolean isLogFine =     logLevel==null ? true : logLevel.intValue()<=         Level.FINE.intValue();
    private static final boolean isLogFiner =    logLevel==null ? true : logLevel.intValue()<=        Level.FINER.intValue();
    private static final boolean isLogFinest =   logLevel==null ? true : logLevel.intValue()<=       Level.FINEST.intValue();
    private static void logFine(String message, Object ... parameters){ logger.log(Level.FINE,message,parameters); };
    private static void logFiner(String message, Object ... parameters){ logger.log(Level.FINER,message,parameters); };
    private static void logFinest(String message, Object ... parameters){ logger.log(Level.FINEST,message,parameters); };
    private static void logInfo(String message, Object ... parameters){ logger.log(Level.INFO,message,parameters); };
    private static void logWarning(String message, Object ... parameters){ logger.log(Level.WARNING,message,parameters); };
    private static void logSevere(String message, Object ... parameters){ logger.log(Level.SEVERE,message,parameters); };
    private static void logException(Throwable ex){ logger.log(Level.SEVERE,null,ex); };

    /**
     * Leaves overflowAction null, which getOverflowAction() reports as Stop.
     */
    public OverflowCounter(){
    }
    
    public OverflowCounter(int cnt, int max){
        super(cnt,max);
    }
    
    public OverflowCounter(int cnt, int max, OverflowAction overflow){
        super(cnt,max);
        overflowAction = overflow;
    }
    
    public OverflowCounter(Lock lock){
        super(lock);
    }
    
    public OverflowCounter(int cnt, int max, Lock l){
        super(cnt,max,l);
    }
    
    public OverflowCounter(int cnt, int max, OverflowAction overflow, Lock l){
        super(cnt,max,l);
        overflowAction = overflow;
    }
    
    public OverflowCounter(MaxCounter src){
        super(src);
        // For a plain MaxCounter source the right side reads this object's own field, still null
        // here, so the action stays unset and later reads as Stop.
        overflowAction = src instanceof OverflowCounter ? ((OverflowCounter)src).overflowAction : overflowAction;
    }
    
    public OverflowCounter(MaxCounter src, Lock lock){
        super(src,lock);
        overflowAction = src instanceof OverflowCounter ? ((OverflowCounter)src).overflowAction : overflowAction;
    }
    
    @Override
    public OverflowCounter clone(Lock lock){
        try{
            // This counter's lock is held while its state is copied, so value and action are read
            // together; the copy is given the passed lock.
            this.lock.lock();

            return new OverflowCounter(this,lock);
        }finally{
            this.lock.unlock();
        }
    }
    
    @Override
    public OverflowCounter clone(){ 
        try{
            lock.lock();

            return new OverflowCounter(this); 
        }finally{
            lock.unlock();
        }
    }
    
    protected OverflowAction overflowAction;
    public OverflowAction getOverflowAction(){
        try{
            lock.lock();
            
            // A null field is overwritten with Stop, so even this read changes state and needs the
            // lock.
            if( overflowAction==null ){
                overflowAction = OverflowAction.Stop;
            }
            
            return overflowAction;
        }finally{
            lock.unlock();
        }
    }
    
    public void setOverflowAction(OverflowAction overflowAction){
        try{
            lock.lock();
            
            this.overflowAction = overflowAction;
        }finally{
            lock.unlock();
        }
    }    
    
    @Override
    public OverflowCounter increment() {
        try{
            lock.lock();
            
            // Callers always get an OverflowCounter: a result of that type is returned as is,
            // otherwise its state is copied into a new one with this counter's action, possibly
            // null.
            MaxCounter cnt = super.increment();
            if( cnt instanceof OverflowCounter ){
                return (OverflowCounter)cnt;
            }else{
                OverflowCounter ocnt = new OverflowCounter(cnt);
                ocnt.overflowAction = overflowAction;
                return ocnt;
            }
        }finally{
            lock.unlock();
        }
    }

    @Override
    public void assign(Counter<Integer> cnt) {
        try{
            // setOverflowAction() takes the same lock again while it is held here, so the lock in
            // use must allow reentry, as a ReentrantLock does.
            lock.lock();
            
            if( cnt instanceof OverflowCounter ){
                // The source's getter locks the source and turns null into Stop, so assigning from
                // a counter with no action stores Stop.
                OverflowAction a = ((OverflowCounter)cnt).getOverflowAction();
                setOverflowAction(a);
            }
            
            // For a source that is not an OverflowCounter only the value is assigned, and this
            // action stays unchanged.
            super.assign(cnt);
        }finally{
            lock.unlock();
        }
    }
}
