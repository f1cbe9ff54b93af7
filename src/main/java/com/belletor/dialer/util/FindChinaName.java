/*
 * Checks, with backtracking, whether a pinyin string can be matched in order against a name
 * written as comma-separated pinyin segments. Each matched character goes on a stack with a flag
 * saying whether it began a segment. On a mismatch the last matched character is retried at the
 * next segment. When that fails, the pinyin is reset and matching restarts after the next comma.
 */
package com.belletor.dialer.util;

import java.util.LinkedList;
import java.util.Stack;

/*
 *用回溯法判断拼音字符串能否匹配以逗号分隔的姓名拼音
*/ 
public class FindChinaName { 

		/**
		 * A matched character and whether it opened its segment; popping a segment opener ends the
		 * current attempt.
		 */
		public class FirstChar{ 
			char word; 
			boolean isFirst; 
			public FirstChar(char word,boolean isFirst){ 
				this.word=word; 
				this.isFirst=isFirst; 
			} 
		}

	//判断拼音字符串能否依次匹配姓名中以逗号分隔的各段拼音
	public boolean valid(String pinyin,String name,Integer count){
		Integer count1=new Integer(0); 
		int m=pinyin.length(); 
		int n=name.length(); 

		int i=0,j=0; 
		if(m<=n){//拼音比姓名长则不可能匹配
			LinkedList<Character> pinyinList=new LinkedList<Character>();//存放待匹配拼音字符的链表
			for(char c:pinyin.toCharArray()){ 
				pinyinList.add(c);
			}
			
			Stack<FirstChar> stack=new Stack<FirstChar>();//记录已匹配的字符及其是否为某段的首字符
			boolean state=false;//最近一个字符是否匹配成功
			boolean isfirst=true;
			Character c2=pinyinList.poll();
			char c3;
			while(i<n){
				if(c2==null){//拼音已全部取出
					return state;
				}
				c3=name.charAt(i);
				if(c3==','){//分隔点
					i++;
					count1++;
					isfirst=true;
					continue;
				}
				if(c2.charValue()==c3){//字符匹配成功
					stack.push(new FirstChar(c2,isfirst));//放入栈中
					isfirst=false;
					i++;
					state=true;
					c2=pinyinList.poll();
				}
				else{
					state=false;
					i=name.indexOf(",",i);//跳到后面的分隔点
					if(i==-1){//没有后面的分隔点：重置拼音，从下一个起始分隔点重新匹配
						
						pinyinList.clear();
						for(char c:pinyin.toCharArray()){
							pinyinList.add(c);
						}
						c2=pinyinList.poll();
						stack.clear();
						j=name.indexOf(",",j+1);//没有找到后面的分隔点，说明匹配错误
						if(j==-1){
							return false;
						}
						i=j;
						continue;
					}
					//如果下一段的首字符与当前拼音字符相同，则继续匹配
					if(name.charAt(i+1)==c2.charValue()){
						continue;
					}
					
					if(!stack.isEmpty()){//回退一个已匹配的字符
					
						FirstChar popped=stack.pop();
						if(popped.isFirst){//已回退到段首：重置拼音，从下一个起始分隔点重新匹配
							count1--;
							pinyinList.clear();
							for(char c:pinyin.toCharArray()){
								pinyinList.add(c);
							}
							c2=pinyinList.poll();
							stack.clear();
							j=name.indexOf(",",j+1);//没有找到后面的分隔点，说明匹配错误
							if(j==-1){
								count=new Integer(0);
								return false;
							}
							i=j;
							continue;
						}
						// Puts the current character back in front and retries the popped one from
						// the comma, so that it may start the next segment instead.
						pinyinList.add(0,c2);
						c2=popped.word;
					}
					else{//没有可回退的字符，从下一个起始分隔点重新匹配
						j=name.indexOf(",",j+1);//没有找到后面的分隔点，说明匹配错误
						if(j==-1){
							count=new Integer(0);
							return false;
						}
						i=j;
					}
				}
			}
			// Reached the end of the name: true only if no pinyin is left, the held character included.
			return c2==null;
		}
		return false;
	}
}
