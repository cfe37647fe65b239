/*
 * Runs one encoder or decoder session on the G7221 engine shared through PhoneCore. initCodec
 * creates and initializes that shared engine once, under engine.codecLock, then reserves a handle
 * from a table shared by every instance and registers the session under it. encode and decode pass
 * buffers to the engine with that handle, and they turn every rejected call, failure or
 * out-of-range length into 0. closeCodec destroys the session and frees the handle. state is 0
 * when closed, 1 when open, and stays 2 after a failed init.
 */
package quarivia;

public class G7221Codec{
	/**
	 * Stays -1 until an init succeeds. encode needs a value of at least 1 and decode refuses
	 * exactly 1, so the value passed to initCodec fixes the direction.
	 */
	int isEncoder = -1;
	PhoneCore engine = null;
	static int instanceCounter = 0;
	static boolean[] handleOpen = new boolean[10];	// handles of open codecs
	int codecHandle = 0;
	int state = 0 ;
	  
	public G7221Codec(PhoneCore engine){
		this.engine = engine;
	}
	
	public synchronized boolean initCodec(int isencoder,int bitrate,int samplerate){
  		try{
  			this.state = 2;
  			
  			// The shared lock makes sure only one codec creates the instance. A failed engine init
  			// still leaves that instance set, so later inits skip creation and fail at the ginitok
  			// check below.
  			synchronized (engine.codecLock){
				if (engine.g7221==null){
					if(engine.logLevel>=5)
						engine.log(5,"EVENT,G7221Codec create global instance");
					engine.g7221 = new G7221(engine);
					if(engine.g7221.init()){
						if(engine.logLevel>=5)
							engine.log(5,"EVENT,G7221Codec global instance initialized "+PhoneCore.intToStr(engine.g7221.ginitok));
					}else{
						if(engine.logLevel>=5)
							engine.log(5,"EVENT,G7221Codec global instance initialization failed "+PhoneCore.intToStr(engine.g7221.ginitok));
					}
				}
			}
			
			if(engine.g7221.ginitok!=1){
				if(engine.logLevel>=5)
					engine.log(5,"EVENT,G7221Codec global instance init failed "+PhoneCore.intToStr(engine.g7221.ginitok));
				
				return false;
			}
			
			// Handles stay in the range 1 to 9 and skip those of open codecs, so with nine open the
			// init fails. The counter and the open handles are shared by all codecs, so they
			// change under the class lock.
			synchronized (G7221Codec.class){
				int tries = 0;
				// Example: counter at 9 with handle 1 open and handle 2 free. The first pass wraps
				// to 1, which is taken. The second pass gives 2, which is free, so the loop stops
				// and 2 is reserved.
				do{
					instanceCounter++;
				    if(instanceCounter>=10){ // wrap around; handles start again at 1
				    	instanceCounter = 1;
				    }
				    tries++;
				}while(handleOpen[instanceCounter] && tries<9);
				if(handleOpen[instanceCounter]){
					engine.log(2, "ERROR,G7221Codec init failed, no free handle");
					return false;
				}
				handleOpen[instanceCounter] = true;
			    this.codecHandle = instanceCounter;
			}
		    
  			if(engine.logLevel>=5)
  				engine.log(5,"EVENT,G7221Codec init: isencoder: "+PhoneCore.intToStr(isencoder)+", bitrate: "+PhoneCore.intToStr(bitrate)+", samplerate: "+PhoneCore.intToStr(samplerate));
 	
			if(engine.g7221.G7221Init(this.codecHandle,isencoder,bitrate,samplerate)>0){
				if(engine.logLevel>=3)
					engine.log(3,"EVENT,G7221Codec initialized ok. isencoder: "+PhoneCore.intToStr(isencoder)+", bitrate: "+PhoneCore.intToStr(bitrate)+", samplerate: "+PhoneCore.intToStr(samplerate));
 				this.isEncoder = isencoder;
 				this.state = 1;
				return true;
			}
			
			// Reached only when the engine refused the session, so the handle just reserved is
			// given back for the next init.
			releaseHandle();
			engine.log(2, "ERROR,G7221Codec init failed");
  		}catch (Throwable e){
  			 engine.logException(3, "G7221Codec",e);
  		}
  		return false;
	}
	
	// frees this codec's handle for the next init
	private void releaseHandle(){
		synchronized (G7221Codec.class){
			handleOpen[this.codecHandle] = false;
		}
	}
	
	public synchronized boolean closeCodec(){
		try{
			// Only an open codec can close, so a second close returns false and does not destroy
			// again. state drops to 0 first, so the session counts as closed even if the destroy
			// fails.
			if(this.state!=1)
				return false;

			this.state = 0;
			
			if(engine.g7221.ginitok!=1)
				return false;
		
			// The handle is given out again only after the destroy.
			boolean destroyed = engine.g7221.G7221Destroy(this.codecHandle)>0;
			// Runs whether or not the destroy reported success.
			releaseHandle();
			if(destroyed)
				return true;
		
		}catch (Throwable e){
  		}
		return false;
	}
	
	public int encode(byte[] rawinbuf,int length,byte[] outbuf){
		 try{
			 	if(this.state!=1){
					if(engine.logLevel>=3)
						engine.log(3,"ERROR,G7221 using unitialized codec on encode");
					return 0; 
				}
			 	
			 	if(this.isEncoder<1){
					if(engine.logLevel>=3)
						engine.log(3,"ERROR,G7221 using encoder on decoder codec");
					return 0; 
				}
			 	
			 	// Only PCM input lengths from 320 to 9000 are passed to the engine.
			 	if(length<320 || length>9000){
			 		if(engine.logLevel>=3)
			 			engine.log(3,"ERROR,invalid pcm to G7221 packet length "+PhoneCore.intToStr(length));
			 		return 0; 
			 	}
			 	
			 	int tmplength = engine.g7221.G7221Encode(this.codecHandle,rawinbuf,length,outbuf);
			 	
			 	// A result from 32 to 9000 is the encoded length. Anything else, such as a
			 	// negative error value, is logged and returned as 0, so callers only need to check
			 	// for 0.
			 	if(tmplength>=32 && tmplength<=9000){
			 		return tmplength; 
			 	}

			 	if(outbuf!=null){
			 		if(engine.logLevel>=3)
			 			engine.log(3,"ERROR,invalid pcm to G7221 packet length2 "+PhoneCore.intToStr(tmplength)+" "+PhoneCore.intToStr(outbuf.length));
			 	}else if(engine.logLevel>=3)
			 		engine.log(3,"ERROR,invalid pcm to G7221 packet length2 "+PhoneCore.intToStr(tmplength));
			 	
			 	return 0; 
			 	
		}catch (Throwable e){
  			 engine.logException(3, "g7221encode",e);
  		}
  		return 0;
	}
	
	public int decode(byte[] inbuf,int inbuflen,byte[] outbuf){
		 try{
			 if(this.state!=1){
				 if(engine.logLevel>=3)
					 engine.log(3,"ERROR,G7221 using unitialized codec on decode");
				 return 0; 
			 }
			 
			 if(this.isEncoder==1){
				 if(engine.logLevel>=3)
					 engine.log(3,"ERROR,G7221 using decoder on encoder codec");
				 return 0; 
			 }
			 
			 // Encoded input must be 32 to 3000 long, and only decoded results from 320 to 9000
			 // count as valid. Everything else returns 0.
			 if(inbuflen<32 || inbuflen>3000){
		 		if(engine.logLevel>=3)
		 			engine.log(3,"ERROR,invalid G7221 to pcm packet length "+PhoneCore.intToStr(inbuflen));
		 		return 0; 
			 }
			 
			 int tmplength = engine.g7221.G7221Decode(this.codecHandle,inbuf,inbuflen,outbuf);
			 
			 if(tmplength>=320 && tmplength<=9000)
			 	return tmplength;
			 
			 if(outbuf!=null){
				 if(engine.logLevel>=3)
					 engine.log(3,"ERROR,invalid G7221 to pcm packet length 2 "+PhoneCore.intToStr(tmplength)+" "+PhoneCore.intToStr(outbuf.length));
			 }else if(engine.logLevel>=3)
				 engine.log(3,"ERROR,invalid G7221 to pcm packet length 2 "+PhoneCore.intToStr(tmplength));
			 
		}catch (Throwable e){
  			 engine.logException(3, "g7221decode",e);
  		}
  		return 0;
	}
}
